/*
 * Drives the pct_closeaccount form end to end against the base and close fixtures, covering
 * checking, closing, undoing a close, the close log list and saved query schemes. Most tests start
 * from openAndSelect, which asserts nine check items and a single closable account row, then
 * selects that row so close and unclose act on account 200001. Results are read back from storage
 * rather than from the form: currentPeriod reads period record 410001, and logs lists
 * pct_closeaccountlog rows. The per-account lock pct_closeaccount_200001 is expected to be free
 * after every close, whether it passed or failed.
 */
package kd.macc.pct.formplugin.closeaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.form.FormView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 结账：检查、结账、反结账、结账日志、查询方案
 */
class CloseAccountTest extends HostTest {

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/close.json");
    }

    /** 打开结账：检查项全部勾选，有权限组织下已初始化账簿一行（当前期间） */
    private FormView openAndSelect() {
        FormView form = Forms.openForm("pct_closeaccount", null);
        assertEquals(9, form.getModel().getEntryRowCount("entrycheckitem"));
        assertEquals(1, form.getModel().getEntryRowCount("entrycloseinfo"));
        ((EntryGrid) form.getControl("entrycloseinfo")).selectRows(0);
        return form;
    }

    private static long currentPeriod() {
        // Record 410001 holds the current period of the account under test; close moves it forward
        // and unclose moves it back.
        return BusinessDataServiceHelper.loadSingle(410001L, "pct_costaccountperiod").getLong("period.id");
    }

    private static List<DynamicObject> logs() {
        // Rows are ordered by operatetime, so index 0 is the earliest. The fixture starts with no
        // logs, so after one operation index 0 is that operation's log.
        return QueryServiceHelper.query("pct_closeaccountlog", "operatetype,operateresult,period,checktask",
                null, "operatetime");
    }

    @Test
    void closeInfoFollowsChosenOrgsAndAccounts() {
        FormView form = Forms.openForm("pct_closeaccount", null);
        // Only org 100001 is offered in the org picker, and the account picker stays empty until
        // an org is chosen.
        assertEquals(List.of(100001L), Forms.candidateIds(form.f7("orgs")));
        assertTrue(Forms.candidateIds(form.f7("costaccounts")).isEmpty());
        form.getModel().setValue("orgs", new Object[]{100002L});
        form.click("query");
        // 组织二的账簿未初始化：没有可结账的行
        assertEquals(0, form.getModel().getEntryRowCount("entrycloseinfo"));
        form.getModel().setValue("orgs", new Object[]{100001L});
        // After org 100001 is chosen, the picker offers its two accounts; querying with 200001
        // alone leaves that account in row 0.
        assertEquals(List.of(200001L, 200002L), Forms.candidateIds(form.f7("costaccounts")));
        form.getModel().setValue("costaccounts", new Object[]{200001L});
        form.click("query");
        assertEquals(200001L, ((DynamicObject) form.getModel().getValue("costaccount", 0)).getLong("id"));
    }

    @Test
    void closeWithPassingChecksMovesPeriodAndLogsReport() {
        FormView form = openAndSelect();
        // The row starts at 202403; a passing close moves both the stored and the displayed period
        // to 202404.
        assertEquals(202403L, ((DynamicObject) form.getModel().getValue("period", 0)).getLong("id"));
        form.invokeOperation("closeaccount");

        assertEquals(List.of("结账成功"), form.getNoticeTexts("success"));
        assertEquals(202404L, currentPeriod());
        assertEquals(202404L, ((DynamicObject) form.getModel().getValue("period", 0)).getLong("id"));
        // The account lock must be released once the close finishes.
        assertFalse(DLock.isHeld("pct_closeaccount_200001"));
        List<DynamicObject> logs = logs();
        assertEquals(1, logs.size());
        assertEquals("closeaccount", logs.get(0).getString("operatetype"));
        assertTrue(logs.get(0).getBoolean("operateresult"));
        // The log's checktask points to the pct_closereport written by the checks: type 4 on
        // success, with one entry per ticked item (nine).
        DynamicObject report = BusinessDataServiceHelper.loadSingle(logs.get(0).getLong("checktask"), "pct_closereport");
        assertEquals("4", report.getString("type"));
        assertEquals(202403L, report.getLong("period.id"));
        assertEquals(9, report.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void closeBlockedByUnconfirmedMatAllocKeepsPeriodAndReportsItem() {
        // A saved REAL bill with allocstatus 1 in the current period 202403 makes the material
        // allocation confirmation check fail.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_matalloc");
        bill.set("billno", "MA-001");
        bill.set("org", 100001L);
        bill.set("costaccount", 200001L);
        bill.set("period", 202403L);
        bill.set("posttype", "REAL");
        bill.set("allocstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView form = openAndSelect();
        form.invokeOperation("closeaccount");

        // A failed check stops the close: only the error notice appears and the period stays at
        // 202403. A log with operateresult false is still written, and the lock is released.
        assertEquals(List.of("合法性检查不通过，请查看日志"), form.getNoticeTexts("error"));
        assertTrue(form.getNoticeTexts("success").isEmpty());
        assertEquals(202403L, currentPeriod());
        assertFalse(DLock.isHeld("pct_closeaccount_200001"));
        DynamicObject log = logs().get(0);
        assertFalse(log.getBoolean("operateresult"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(log.getLong("checktask"), "pct_closereport");
        assertEquals("3", report.getString("type"));
        // Rows whose result is not "5" are gathered as item:result:description, so exactly one
        // failing item, with result 6, is expected.
        List<String> failed = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("entryentity")) {
            if (!"5".equals(row.getString("result"))) {
                failed.add(row.getString("item") + ":" + row.getString("result") + ":" + row.getString("checkdesc"));
            }
        }
        assertEquals(List.of("材料分配单确认检查:6:存在1张未确认的材料分配单，请确认后再结账。"), failed);
    }

    @Test
    void closeWhenTickedItemsWereDisabledMeanwhileFinishesReport() {
        FormView form = openAndSelect();
        // After the form has loaded its nine ticked items, every entry of the close check task is
        // disabled in storage before the close runs.
        DynamicObject task = BusinessDataServiceHelper.load("cad_checktask", "id,entryentity.isenable",
                new QFilter[]{new QFilter("caltype", "=", "pct_closeaccount")})[0];
        for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
            row.set("isenable", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        form.invokeOperation("closeaccount");

        DynamicObject report = BusinessDataServiceHelper.loadSingle(logs().get(0).getLong("checktask"), "pct_closereport");
        // The report still ends with type 4 and progress 100 when none of the ticked items is
        // enabled any more.
        assertEquals("4", report.getString("type"));
        assertEquals(100, report.getInt("progress"));
    }

    @Test
    void failedUndoCloseWritesNoSuccessLog() {
        // 2023 年 12 期没有上一期间：反结账失败
        DynamicObject record = BusinessDataServiceHelper.loadSingle(410001L, "pct_costaccountperiod");
        // Setting the record back to 202312 leaves no earlier period to return to.
        record.set("period", 202312L);
        SaveServiceHelper.save(new DynamicObject[]{record});
        FormView form = openAndSelect();
        form.invokeOperation("uncloseaccount");

        assertEquals(List.of("反结账失败，请查看日志"), form.getNoticeTexts("error"));
        assertEquals(202312L, currentPeriod());
        // A failed unclose writes no log at all, unlike a failed close.
        assertTrue(logs().isEmpty());
    }

    @Test
    void undoCloseMovesPeriodBackAndLogListOpensReport() {
        FormView form = openAndSelect();
        // Closing first moves the period to 202404 and writes the close log.
        form.invokeOperation("closeaccount");
        // 账簿正在另一处结账时不能反结账
        DLock other = DLock.create("pct_closeaccount_200001", "另一次结账");
        // While another owner holds the account lock, unclose stops with a tip and leaves the
        // period at 202404.
        assertTrue(other.tryLock());
        ((EntryGrid) form.getControl("entrycloseinfo")).selectRows(0);
        form.invokeOperation("uncloseaccount");
        assertEquals(List.of("当前账簿正在进行结账或反结账操作，请稍后再试"), form.getNoticeTexts("tip"));
        assertEquals(202404L, currentPeriod());
        // Releasing the lock lets the same unclose succeed and move the period back to 202403.
        other.close();
        form.invokeOperation("uncloseaccount");
        assertTrue(form.getNoticeTexts("success").contains("反结账成功"));
        assertEquals(202403L, currentPeriod());
        assertEquals(202403L, ((DynamicObject) form.getModel().getValue("period", 0)).getLong("id"));

        ((EntryGrid) form.getControl("entrycloseinfo")).selectRows(0);
        // querylog opens a list of the selected account's logs: one close and one unclose.
        form.invokeOperation("querylog");
        ListView list = form.openLastShown();
        assertEquals(2, list.getRows().size());
        // With exactly two rows, the other row's index is 1 - closeRow, which is used further
        // down.
        int closeRow = -1;
        for (int i = 0; i < list.getRows().size(); i++) {
            if ("closeaccount".equals(list.getRows().get(i).getString("operatetype"))) {
                closeRow = i;
            }
        }
        // The checkresult link on the close log opens its check report with all nine entries.
        list.hyperLinkClick("checkresult", closeRow);
        FormView report = list.openLastShown();
        assertEquals("pct_closereport", report.getMeta().getFormId());
        assertEquals(9, report.getModel().getEntryRowCount("entryentity"));
        // 反结账不做检查：其日志没有检查报告
        list.hyperLinkClick("checkresult", 1 - closeRow);
        assertEquals(List.of("该记录无合法性检查报告"), list.getNoticeTexts("tip"));
    }

    @Test
    void savedSchemeReloadsIntoFormWithoutCloseInfo() {
        FormView form = Forms.openForm("pct_closeaccount", null);
        form.getModel().setValue("orgs", new Object[]{100001L});
        // Unticks check item row 8 before saving, so the saved scheme must keep that row's state.
        form.getModel().setValue("ischeck", false, 8);
        form.invokeOperation("savescheme");
        assertTrue(form.getNoticeTexts("success").contains("保存成功"));

        DynamicObject scheme = QueryServiceHelper.queryOne("cad_query_scheme", "id,name,formid,schemestr_tag", null);
        assertEquals("pct_closeaccount", scheme.getString("formid"));
        assertEquals("方案1", scheme.getString("name"));
        // 结账任务读回方案的方式：custfilters 为实体数据，不含结账信息分录
        String custFilters = JSON.parseObject(scheme.getString("schemestr_tag")).getString("custfilters");
        assertFalse(custFilters.contains("entrycloseinfo"));
        // The filter text is turned back into a pct_closeaccount entity by DcJsonSerializer, bound
        // to that form's metadata, so row 8's check item and its unticked state can be read.
        DynamicObject saved = (DynamicObject) new DcJsonSerializer(new DynamicObjectSerializationBinder(
                EntityMetadataCache.getDataEntityType("pct_closeaccount"))).deserializeFromString(custFilters, null);
        DynamicObject unticked = saved.getDynamicObjectCollection("entrycheckitem").get(8);
        assertEquals(1939000009L, unticked.getLong("checkitem.id"));
        assertFalse(unticked.getBoolean("ischeck"));

        // A newly opened form lists the saved scheme but applies none of it until the scheme row
        // is clicked.
        FormView reopened = Forms.openForm("pct_closeaccount", null);
        assertEquals(1, reopened.getModel().getEntryRowCount("scheme_entry"));
        assertTrue(((DynamicObjectCollection) reopened.getModel().getValue("orgs")).isEmpty());
        // Clicking the scheme restores orgs and the unticked row, reruns the query to one close
        // row, and leaves the model marked unchanged.
        reopened.entryRowClick("scheme_entry", 0);
        DynamicObjectCollection orgs = (DynamicObjectCollection) reopened.getModel().getValue("orgs");
        assertEquals(100001L, orgs.get(0).getLong("fbasedataid_id"));
        assertFalse((Boolean) reopened.getModel().getValue("ischeck", 8));
        assertEquals(1, reopened.getModel().getEntryRowCount("entrycloseinfo"));
        assertFalse(reopened.getModel().getDataChanged());

        // 新增方案：新行选中，条件清空后重新加载全部检查项；删除方案：库中方案一并删除
        reopened.invokeOperation("addscheme");
        assertEquals(2, reopened.getModel().getEntryRowCount("scheme_entry"));
        assertTrue((Boolean) reopened.getModel().getValue("ischeck", 8));
        assertTrue(((DynamicObjectCollection) reopened.getModel().getValue("orgs")).isEmpty());
        // Row 0 is the saved scheme; deleting it removes both the row and its stored record.
        reopened.entryRowClick("scheme_entry", 0);
        reopened.invokeOperation("deletescheme");
        assertEquals(1, reopened.getModel().getEntryRowCount("scheme_entry"));
        assertEquals(0, QueryServiceHelper.query("cad_query_scheme", "id", null).size());
    }
}
