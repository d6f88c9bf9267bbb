/*
 * Exercises the project fee collection bill through its list, bill form, Excel import, system
 * import, delete guard and submit validation. All tests run on fixture data reloaded before each
 * test, with org 100002 as the current org. Most tests start from openList, which filters to org
 * 100002 and account 200003. Tests that need another org or account open the list themselves.
 * Amounts go through assertAmount, so a scale difference such as 14 against 14.00 does not fail a
 * test.
 */
package kd.macc.pct.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.Imports;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 项目费用归集单：录入、保存提交与Excel引入、列表系统引入、删除控制与凭证号
 */
class MfgfeeBillTest extends HostTest {

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/bills.json");
        // New bills and the list default to org 100002; tests that use org 100001 search for it
        // explicitly.
        host.setCurrentOrg(100002L);
    }

    private ListView openList() {
        ListView list = Forms.openList("pct_mfgfee", null);
        // Account 200003 is the account new bills in this list inherit, as the next test asserts.
        list.search(Map.of("org", "100002", "costaccount", "200003"));
        return list;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "14.00" matches 14; the actual value is printed on mismatch.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "amount " + actual);
    }

    /** 新增带出账簿的币别、当期和期末记账日期；成本对象带出项目和汇率，金额折算项目金额；保存提交 */
    @Test
    void enterBillFollowsCostObjectProjectAndRate() {
        ListView list = openList();
        list.invokeOperation("new");
        BillView bill = list.openLastShown();
        // The same data object is read again after later setValue calls, so the changes made
        // through the model show up in it.
        DynamicObject data = bill.getModel().getDataEntity(true);
        assertEquals(200003L, data.getLong("costaccount.id"));
        assertEquals(1L, data.getLong("currency.id"));
        assertEquals(202401L, data.getLong("period.id"));
        assertEquals("2024-01-31", String.format("%tF", data.getDate("bookdate")));
        assertEquals(data.getDate("bookdate"), data.getDate("exchdate"));
        assertEquals("NEW", data.getString("sourcetype"));
        assertEquals(Boolean.FALSE, bill.getVisible("manuorg"));

        bill.getModel().setValue("bookdate", java.sql.Date.valueOf("2024-02-10"));
        // 2024-02-10 lies outside period 202401, so the date is cleared and a notice is raised
        // instead of being kept.
        assertNull(data.getDate("bookdate"));
        assertEquals("记账日期范围需在当前期间之内。", bill.lastNotice().text());
        bill.getModel().setValue("bookdate", java.sql.Date.valueOf("2024-01-20"));

        // 项目为组织可用的已审核项目
        assertEquals(Set.of(910951L, 911201L), new HashSet<>(Forms.candidateIds(bill.f7("projectnumber"))));
        bill.getModel().setValue("costcenter", 910102L);
        bill.getModel().setValue("expenseitem", 911101L);
        bill.getModel().setValue("totalamount", new BigDecimal("100.00"));
        bill.getModel().setValue("allocmold", "C");
        // Choosing cost object 911401 sets the project, the project currency 2 and rate 0.14, so
        // 100.00 × 0.14 = 14.00.
        bill.getModel().setValue("costobject", 911401L);
        assertEquals(911201L, data.getLong("projectnumber.id"));
        assertEquals(2L, data.getLong("projectcny.id"));
        assertAmount("0.14", data.getBigDecimal("exchrate"));
        assertAmount("14.00", data.getBigDecimal("projectamt"));
        // Once the cost object supplies the project, the project field is locked.
        assertEquals(Boolean.FALSE, bill.getEnable("projectnumber"));

        assertTrue(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.invokeOperation("submit").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "pct_mfgfee");
        // After save and submit the stored bill has status "B" and keeps the cost object.
        assertEquals("B", stored.getString("billstatus"));
        assertEquals(911401L, stored.getLong("costobject.id"));
    }

    private static JSONObject row(Map<String, Object> extra) {
        JSONObject row = new JSONObject();
        // Reference fields are given by number; period also names its import property explicitly.
        row.put("org", Map.of("number", "ORG02"));
        row.put("costaccount", Map.of("number", "CA03"));
        row.put("period", new JSONObject(Map.of("number", "202401", "importprop", "number")));
        row.put("costcenter", Map.of("number", "CC21"));
        row.put("expenseitem", Map.of("number", "EXP01B"));
        row.put("currency", Map.of("number", "CNY"));
        row.put("totalamount", 200);
        row.put("bookdate", "2024-01-15");
        row.put("projectnumber", Map.of("number", "PRJ21"));
        // Added after the defaults, so extra entries override any default key.
        row.putAll(extra);
        return row;
    }

    /** Excel引入按编码取期间和成本对象，保存时补齐项目币别、汇率和项目金额；WBS无成本对象被拒绝 */
    @Test
    void excelImportResolvesNumbersAndSaveFillsProjectAmount() {
        ListView list = openList();
        list.itemClick("importdata");
        // Row one names a cost object by bill number; row two has a WBS and no cost object.
        ImportLogger log = Imports.run(list.lastShownForm(), List.of(
                row(Map.of("costobject", new JSONObject(Map.of("billno", "CO21", "importprop", "billno")), "allocmold", "C")),
                row(Map.of("wbs", Map.of("number", "PRJ21.01")))));

        assertEquals(1, log.getSuccessIds().size());
        // The refusal for the WBS row is read from the messages stored under key 2.
        assertTrue(log.getMessages().get(2).get(0).contains("WBS号不为空，请填写“成本核算对象”。"), log.getMessages().toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(log.getSuccessIds().get(0), "pct_mfgfee");
        assertEquals("EXCEL", bill.getString("sourcetype"));
        assertEquals(202401L, bill.getLong("period.id"));
        assertEquals(911401L, bill.getLong("costobject.id"));
        // 费用项目存为主档，项目金额按项目币别精度折算
        assertEquals(911101L, bill.getLong("expenseitem.id"));
        assertEquals(2L, bill.getLong("projectcny.id"));
        assertEquals(911301L, bill.getLong("exratetable.id"));
        // 200 × 0.14 = 28.00, rounded to the project currency's precision on save.
        assertAmount("28.00", bill.getBigDecimal("projectamt"));
        assertEquals(bill.getDate("bookdate"), bill.getDate("exchdate"));
    }

    /** 凭证号回填；系统引入按方案归集凭证分录；非当期单据不能删除，已生成分配单的确认后删除 */
    @Test
    void listSystemImportDeleteGuardAndVoucherNumbers() {
        ListView list = openList();
        DynamicObject fee1 = list.getRows().stream().filter(r -> r.getLong("id") == 911501L).findFirst().orElseThrow();
        // Voucher numbers from the source entries are joined with a comma.
        assertEquals("V001,V003", fee1.getString("srcbillnum"));

        // 清空过滤面板的成本中心后，列表和系统引入不再按原成本中心过滤
        list.search(Map.of("costcenter", "800001"));
        assertTrue(list.getRows().isEmpty());
        // singletonMap is used because Map.of rejects null values; a null value clears the
        // cost-center filter.
        list.search(Collections.singletonMap("costcenter", null));
        assertFalse(list.getRows().isEmpty());
        // System import runs with the cleared filter, so it is not limited to cost center 800001.
        list.invokeOperation("sysimport");
        assertTrue(list.getNoticeTexts("success").contains("引入成功2张项目费用归集单。"), list.getNotices().toString());
        DynamicObjectCollection collected = QueryServiceHelper.query("pct_mfgfee",
                "billstatus,sourcetype,srcbillnum,srcbillentryid,costobject.id costobject,totalamount,projectamt",
                new QFilter[]{new QFilter("srcbillid", "=", "911001")}, "srcbillentryid");
        assertEquals(2, collected.size());
        assertEquals("C", collected.get(0).getString("billstatus"));
        assertEquals("CONFIG", collected.get(0).getString("sourcetype"));
        assertEquals(911401L, collected.get(0).getLong("costobject"));
        assertAmount("14.00", collected.get(0).getBigDecimal("projectamt"));
        // The second imported bill has no cost object, which reads as id 0.
        assertEquals(0L, collected.get(1).getLong("costobject"));
        // One import report row records two successful bills.
        assertTrue(QueryServiceHelper.exists("cad_mfgfee_report", new QFilter[]{new QFilter("successqty", "=", 2)}));
        // 查看归集方案：引入所选单据的方案
        list.refresh();
        list.selectPks(QueryServiceHelper.queryPrimaryKeys("pct_mfgfee",
                new QFilter[]{new QFilter("srcbillid", "=", "911001")}, null, 1).get(0));
        list.itemClick("searchconfig");
        // The scheme list opens linked to scheme 910822, the scheme used by the import.
        assertEquals(List.of(910822L), List.copyOf(((ListShowParameter) list.lastShownForm()).getLinkQueryPkIdCollection()));

        list.selectPks(911503L);
        // Bill 911503 is outside the current period, so delete fails before any confirm.
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertEquals("不能删除非当前期的实际费用归集单。", list.lastNotice().text());

        list.selectPks(911502L);
        list.invokeOperation("delete");
        assertEquals("归集单FEE-002已经生成了分配单，删除需要重新进行费用分配，确认删除？", list.lastConfirm().getMessage());
        // The bill is still stored while the confirm is pending; only Yes deletes it.
        assertTrue(QueryServiceHelper.exists("pct_mfgfee", new QFilter[]{new QFilter("id", "=", 911502L)}));
        list.answerConfirm(MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("pct_mfgfee", new QFilter[]{new QFilter("id", "=", 911502L)}));
    }

    /** 集团：集团账簿的列表也列出其法人集团账簿的单据；集团组织的系统引入也归集下属组织成本中心的凭证 */
    @Test
    void groupAccountListAndGroupOrgSystemImport() {
        ListView list = Forms.openList("pct_mfgfee", null);
        // Org goes first so that account 911801 is a valid choice in the second search.
        list.search(Map.of("org", "100001"));
        list.search(Map.of("costaccount", "911801"));
        assertEquals(Set.of(911504L, 911505L), new HashSet<>(list.getRowPks()));

        // 组织一只启用一个账簿时，系统引入直接按该账簿引入
        DynamicObject startCost = BusinessDataServiceHelper.loadSingle(300001L, "sca_startstdcost");
        // Disabling the first enabled entry of record 300001 leaves the org with a single enabled
        // account, so import uses it with no prompt.
        startCost.getDynamicObjectCollection("entryentity").get(0).set("isenabled", false);
        SaveServiceHelper.save(new DynamicObject[]{startCost});
        list.invokeOperation("sysimport");
        DynamicObject collected = QueryServiceHelper.queryOne("pct_mfgfee", "org.id org,costaccount.id costaccount,costcenter.id costcenter",
                new QFilter[]{new QFilter("srcbillid", "=", "911004")});
        // The bill from source 911004 lands in org 100001, account 200002, cost center 910102.
        assertEquals("100001/200002/910102", collected.getLong("org") + "/" + collected.getLong("costaccount") + "/" + collected.getLong("costcenter"));
    }

    /** 组织只有一个可用账簿、启用表另有一行已启用分录时，系统引入每个分录只引入一次 */
    @Test
    void singleAccountSystemImportRunsOncePerEnabledEntry() {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(200001L, "cal_bd_costaccount");
        // With account 200001 disabled the org has one usable account, while the start record
        // still has another enabled entry.
        account.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{account});
        ListView list = Forms.openList("pct_mfgfee", null);
        list.search(Map.of("org", "100001"));
        list.invokeOperation("sysimport");
        // Two report rows means each enabled entry is imported once, not twice.
        assertEquals(2, QueryServiceHelper.query("cad_mfgfee_report", "id", null).size());
    }

    /**
     * Builds an unsaved bill in org 100002, account 200003, period 202401; only the production org
     * and project vary.
     */
    private static DynamicObject feeBill(long manuOrg, long project) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_mfgfee");
        bill.set("org", 100002L);
        bill.set("costaccount", 200003L);
        bill.set("period", 202401L);
        bill.set("currency", 1L);
        bill.set("totalamount", new BigDecimal("10"));
        bill.set("exchdate", java.sql.Date.valueOf("2024-01-10"));
        bill.set("appnum", "pct");
        bill.set("manuorg", manuOrg);
        bill.set("projectnumber", project);
        return bill;
    }

    /** 提交校验：无委托关系的生产组织、项目无币别、项目币别无汇率 */
    @Test
    void submitValidatorRefusesManuOrgProjectCurrencyAndRate() {
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "pct_mfgfee",
                new Object[]{feeBill(100001L, 500002L), feeBill(0L, 500001L)}, null);
        assertFalse(submit.isSuccess());
        assertTrue(submit.getMessage().contains("请检查：1.录入的生产组织是否具有生产职能；"), submit.getMessage());
        assertTrue(submit.getMessage().contains("项目“无币别项目”未获取到项目币种，请确认项目上的币种。"), submit.getMessage());
        assertTrue(submit.getMessage().contains("单据未获取到项目币种“美元”的有效汇率，请检查汇率表配置。"), submit.getMessage());
    }
}
