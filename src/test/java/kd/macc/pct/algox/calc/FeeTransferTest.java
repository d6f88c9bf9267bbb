/*
 * Drives the project fee transfer wizard from start to end on fixture data that is loaded again
 * before every test. It covers default values and selector candidates, refusals, project search
 * and the close-account flag. It also covers a full calculation with its saved transfer bill,
 * legality checks, and the end page with its reports. Most tests open the wizard through
 * openWizard, start calc or check, then hand the running task page to runTask, which waits for
 * background work and returns the next page. Tests that change fixture rows do so before opening
 * the wizard, because the wizard reads those rows when it fills defaults and runs checks.
 */
package kd.macc.pct.algox.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.BackgroundTasks;
import kd.bos.host.form.FormView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.pct.algox.TerminalCalcCheck;
import kd.macc.pct.HostTest;

/**
 * 项目费用结转：向导计算、合法性检查、计算报告与结束页
 */
class FeeTransferTest extends HostTest {

    /**
     * Check type passed to the check task setting page and to the task record, and asserted back
     * as its calType parameter.
     */
    private static final String CAL_TYPE = "pct_terminalcalwizards";

    @BeforeEach
    void start() {
        // Both fixture files are loaded for every test, so rows that one test saves or deletes
        // never reach another test.
        startHost("fixture/base.json", "fixture/feetrans.json");
    }

    /** 向导：选有结束初始化的账簿，期间随账簿带出项目成本当前期间 */
    private FormView openWizard() {
        FormView wizard = Forms.openForm("pct_feetranswizards", null);
        // Account 200001 is the only one the default-org selector offers and the one that passes
        // the "initialization not finished" check; choosing it also moves the period to 202403.
        wizard.getModel().setValue("costaccount", 200001L);
        return wizard;
    }

    /** 等后台任务结束后进度条再走一次：任务页关闭并打开下一页 */
    private FormShowParameter runTask(FormView running) throws InterruptedException {
        // Waits up to 60 seconds and fails on timeout; any background failure is printed in the
        // assertion message so the cause shows in the report.
        assertTrue(BackgroundTasks.current().awaitAll(60, TimeUnit.SECONDS));
        assertTrue(BackgroundTasks.current().getFailures().isEmpty(), () -> String.valueOf(BackgroundTasks.current().getFailures()));
        // The task page only closes and shows the next page on a progress tick, so this tick must
        // come after awaitAll; calling it earlier would leave the page open.
        running.progressTick("acaclacprogressbarap");
        assertTrue(running.isClosed());
        return running.lastShownForm();
    }

    private static String plain(BigDecimal amount) {
        // Stripping zeros makes 500.00 and 500 both print as "500"; toPlainString is needed
        // because 500 stripped becomes 5E+2 in scientific form.
        return amount.stripTrailingZeros().toPlainString();
    }

    @Test
    void wizardDefaultsSelectorsAndRefusals() {
        FormView wizard = Forms.openForm("pct_feetranswizards", null);
        // 默认当前核算组织、其主账簿及账簿的项目成本当前期间
        assertEquals(100001L, ((DynamicObject) wizard.getModel().getValue("org")).getLong("id"));
        assertEquals(200002L, ((DynamicObject) wizard.getModel().getValue("costaccount")).getLong("id"));
        assertEquals(202401L, ((DynamicObject) wizard.getModel().getValue("period")).getLong("id"));
        assertEquals(List.of(100001L, 100002L), Forms.candidateIds(wizard.f7("org")));
        // The default account 200002 is not among the candidates; only 200001 is offered, so the
        // default fails the calc below.
        assertEquals(List.of(200001L), Forms.candidateIds(wizard.f7("costaccount")));

        wizard.invokeOperation("calc");
        // With account 200002 the calc stops before any task page is shown.
        assertEquals(List.of("计算失败。账簿未结束初始化。"), wizard.getNoticeTexts("error"));
        assertTrue(wizard.getShownForms().isEmpty());
        wizard.getModel().setValue("costaccount", 200001L);
        assertEquals(202403L, ((DynamicObject) wizard.getModel().getValue("period")).getLong("id"));

        // 账簿上另一次费用结转未结束时不能计算
        assertTrue(MutexHelper.require("pct_pctfeetranswizards", "200001", "calc", true, new StringBuilder()));
        wizard.invokeOperation("calc");
        assertTrue(wizard.getShownForms().isEmpty());
        // Index 1 because the notice list still holds the error from the first refused calc at
        // index 0.
        assertTrue(wizard.getNoticeTexts("error").get(1).contains("正在进行项目费用结转"), wizard.getNoticeTexts("error").toString());

        // 过滤表格查项目：编码为 PRJ-B 或名称含“美元接收”的两个项目进分录，其余不进
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new FilterRow("and", "number", "equals", "PRJ-B"));
        // The "or" row widens the match: 1720002 comes in by number and 1720003 by name, in that
        // order.
        condition.getFilterRow().add(new FilterRow("or", "name", "contains", "美元接收"));
        wizard.<FilterGrid>getControl("filtergridap").SetValue(condition);
        wizard.invokeOperation("projectserch");
        List<Long> projects = new ArrayList<>();
        for (DynamicObject row : wizard.getModel().getEntryEntity("entryentity")) {
            projects.add(row.getLong("project.id"));
        }
        // The asserted order is the order of the entry rows, not only which projects are present.
        assertEquals(List.of(1720002L, 1720003L), projects);
    }

    /** 向导的关账标记取账簿账务系统中与所选组织对应的业务组织的关账日期，切换组织后重新判断 */
    @Test
    void wizardCloseFlagFollowsTheSelectedOrg() {
        DynamicObject accSys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");
        accSys.set("id", 1760001L);
        DynamicObjectCollection orgs = accSys.getDynamicObjectCollection("bizorgentry");
        // Each business org maps to itself as accounting org, so the close row owned by 100002
        // applies only when 100002 is selected.
        orgs.addNew().set("bizorg", 100002L);
        orgs.get(0).set("bizacctorg", 100002L);
        orgs.addNew().set("bizorg", 100001L);
        orgs.get(1).set("bizacctorg", 100001L);
        DynamicObject closed = BusinessDataServiceHelper.newDynamicObject("cal_closeaccounttable");
        closed.set("owner", 100002L);
        closed.set("isleaf", true);
        closed.set("closedate", java.sql.Date.valueOf("2024-01-31"));
        // The accounting system and the close row are saved together, before the accounts refer to
        // the system.
        SaveServiceHelper.save(new DynamicObject[]{accSys, closed});
        DynamicObject[] accounts = BusinessDataServiceHelper.load(new Object[]{200002L, 200003L},
                BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount").getDataEntityType());
        for (DynamicObject account : accounts) {
            // Both account 200002, the wizard default, and 200003 point at the new accounting
            // system, so the flag is computed through it.
            account.set("calsystem", 1760001L);
        }
        SaveServiceHelper.save(accounts);

        FormView wizard = Forms.openForm("pct_feetranswizards", null);
        // The default org is 100001, which has no close row, so the flag starts false.
        assertEquals(Boolean.FALSE, wizard.getModel().getValue("closeaccount"));
        wizard.getModel().setValue("org", 100002L);
        assertEquals(Boolean.TRUE, wizard.getModel().getValue("closeaccount"));
        wizard.getModel().setValue("org", 100001L);
        assertEquals(Boolean.FALSE, wizard.getModel().getValue("closeaccount"));
    }

    @Test
    void calcFromWizardSavesTransferBillsAndFillsReport() throws InterruptedException {
        FormView wizard = openWizard();
        wizard.invokeOperation("calc");
        FormShowParameter shown = wizard.lastShownForm();
        // The page shown by calc carries the report and task record ids; the test keeps them to
        // load those rows after the task ends.
        Long calcReportId = (Long) shown.getCustomParam("calcReportId");
        Long taskRecordId = (Long) shown.getCustomParam("taskRecordId");
        FormView running = wizard.openShown(shown);
        // The end page is the form runTask returns after the task page closes.
        FormView end = running.openShown(runTask(running));

        // 发出项目按规则各 50% 结转给两个接收项目：四舍五入的尾差留在最后一行，接收方金额随之调整；
        // 美元项目按汇率表折项目币
        DynamicObject[] bills = BusinessDataServiceHelper.load("pct_feetransresult", "id", null);
        // Only the sending project 1740001 produces a bill; the receivers get sub-entry rows on
        // it.
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals(1740001L, bill.getLong("costobject.id"));
        assertEquals(202403L, bill.getLong("endperiod.id"));
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("1000.01").compareTo(entry.getBigDecimal("amt")));
        List<String> targets = new ArrayList<>();
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
            targets.add(sub.getLong("targetcostobject.id") + ":" + plain(sub.getBigDecimal("transferamt"))
                    + ":" + plain(sub.getBigDecimal("targetamt")) + ":" + plain(sub.getBigDecimal("targetprojectamt")));
        }
        // 1000.01 at 50% is 500.005: the first receiver gets 500.01 and the last gets 1000.01 −
        // 500.01 = 500. Its project amount 70 is 500 at 0.14.
        assertEquals(List.of("1740002:500.01:500.01:500.01", "1740003:500:500:70"), targets);

        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        // Status "4" with progress 100 is what the finished task record must hold.
        assertEquals("4", record.getString("status"));
        assertEquals(100, record.getInt("progress"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, "pct_calcreport");
        assertEquals("4", report.getString("type"));
        List<String> steps = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("entryentity")) {
            steps.add(row.getString("item") + ":" + row.getString("result"));
        }
        // Every step row has result "4" except the calculation step, which has "1"; the two layer
        // rows show the transfer ran over two levels.
        assertEquals(List.of("构建费用结转关系:4", "计算前检查:4", "清除计算结果:4", "项目费用结转计算:1", "计算后处理:4",
                "第1层项目费用结转:4", "第2层项目费用结转:4"), steps);
        assertEquals(Boolean.TRUE, end.getVisible("panelsuccess"));
        // 结束后释放账簿的结转互斥，可再次计算
        assertTrue(MutexHelper.enableReentrant("pct_pctfeetranswizards", "200001", "calc"));
    }

    /** 合法性检查：检查任务设置页（共享成本库）按检查类型的全部检查项建任务记录，打开任务执行页；返回检查报告 */
    private FormView runLegalityCheck() throws InterruptedException {
        FormView wizard = openWizard();
        // Confirms the period followed account 200001 before the check starts.
        assertEquals(202403L, ((DynamicObject) wizard.getModel().getValue("period")).getLong("id"));
        wizard.invokeOperation("check");
        FormShowParameter setting = wizard.lastShownForm();
        assertEquals("cad_checktasksetting", setting.getFormId());
        assertEquals(CAL_TYPE, setting.getCustomParam("calType"));

        // The test builds the task running page itself, copying calcParam from the setting page
        // instead of confirming that page.
        FormShowParameter running = new FormShowParameter();
        running.setFormId("pct_taskrunning");
        running.setCustomParam("calcParam", setting.getCustomParam("calcParam"));
        running.setCustomParam("taskConfigId", TerminalCalcCheck.FEETRANSTASKCHECKCONFIGID);
        // A new task record with an empty item list, created under CAL_TYPE, is what the running
        // page updates.
        running.setCustomParam("taskRecordId", CalcCheckHelper.initTaskRecord("项目费用结转合法性检查",
                new ArrayList<>(), CAL_TYPE, "pct"));
        FormShowParameter next = runTask(Forms.open(running));
        // A check run ends on a calc report page, which is opened and returned to the caller.
        assertEquals("pct_calcreport", next.getFormId());
        return Forms.open(next);
    }

    private static List<String> failedItems(FormView report) {
        List<String> failed = new ArrayList<>();
        for (DynamicObject row : report.getModel().getEntryEntity("entryentity")) {
            // Collects only rows whose result is "6", as "item:checkdesc" strings in report order.
            if ("6".equals(row.getString("result"))) {
                failed.add(row.getString("item") + ":" + row.getString("checkdesc"));
            }
        }
        return failed;
    }

    @Test
    void legalityCheckReportsMissingExchangeRate() throws InterruptedException {
        // Removing exchange rate 1710011 leaves CO-C with no rate between its base currency and
        // the project currency.
        DeleteServiceHelper.delete("bd_exrate", new QFilter[]{new QFilter("id", "=", 1710011L)});
        FormView report = runLegalityCheck();
        assertEquals(List.of("汇率维护检查:成本核算对象\"CO-C\"的本位币\"人民币\"与项目币种\"美元\"没有汇率关系，请先维护汇率表"), failedItems(report));
        // The report still lists all five check items; only the rate item is collected as failed.
        assertEquals(5, report.getModel().getEntryRowCount("entryentity"));
        assertEquals("3", report.getModel().getValue("type"));
    }

    /** 数据权限检查：只在别的组织有项目查看权时，核算组织的项目无权限 */
    @Test
    void legalityCheckRefusesProjectsWithoutViewRightInTheOrg() throws InterruptedException {
        DynamicObject perm = BusinessDataServiceHelper.loadSingle(1760001L, "perm_userperm");
        // Moving the user's permission row to org 100002 leaves the accounting org 100001 without
        // the project view right.
        perm.set("org", 100002L);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        List<String> failed = failedItems(runLegalityCheck());
        assertEquals(1, failed.size(), failed.toString());
        // Checks only the prefix and "无权限", because the project number after "PRJ-" is not fixed
        // by this test.
        assertTrue(failed.get(0).startsWith("项目/WBS数据权限检查:项目\"PRJ-") && failed.get(0).contains("无权限"), failed.get(0));
    }

    @Test
    void endPageOpensCheckReportDetailAndCalcReport() throws InterruptedException {
        DeleteServiceHelper.delete("bd_exrate", new QFilter[]{new QFilter("id", "=", 1710011L)});
        FormView wizard = openWizard();
        // Because the missing rate fails the check, calc shows the task running page but no
        // transfer bill is saved.
        wizard.invokeOperation("calc");
        FormView running = wizard.openLastShown();
        assertEquals("pct_taskrunning", running.getMeta().getFormId());
        FormView end = running.openShown(runTask(running));
        assertEquals("pct_terminalend", end.getMeta().getFormId());
        // 检查不通过只试算：结束页显示失败面板，不生成结转单
        assertEquals(Boolean.TRUE, end.getVisible("panelfail"));
        assertEquals("合法性检查不通过，请查看合法性检查报告。", ((Label) end.getControl("labfail")).getText());
        assertEquals(100001L, ((DynamicObject) end.getModel().getValue("org")).getLong("id"));
        assertEquals(0, BusinessDataServiceHelper.load("pct_feetransresult", "id", null).length);

        end.click("checkresult");
        FormView check = end.openLastShown();
        DynamicObjectCollection rows = check.getModel().getEntryEntity("entryentity");
        // Keeps the index of the last row with result "6"; here the rate item is the only such
        // row.
        int failedRow = -1;
        for (int i = 0; i < rows.size(); i++) {
            if ("6".equals(rows.get(i).getString("result"))) {
                failedRow = i;
            }
        }
        check.hyperLinkClick("entryentity", "item", failedRow);
        FormView detail = check.openLastShown();
        assertEquals("pct_calcreportdetail", detail.getMeta().getFormId());
        assertEquals("汇率维护检查", detail.getModel().getValue("checkitemdesc"));
        assertTrue(detail.getModel().getEntryEntity("entryentity").get(0).getString("checkdetail").contains("CO-C"));
        // The detail page opened from a check report hides its status field.
        assertEquals(Boolean.FALSE, detail.getVisible("status"));

        end.click("calcreport");
        FormView calcReport = end.openLastShown();
        assertEquals("2", calcReport.getModel().getValue("billtype"));
        assertEquals("3", calcReport.getModel().getValue("type"));
        // Row 1 of the calc report holds result "3", matching the report type "3" asserted above.
        assertEquals("3", calcReport.getModel().getEntryEntity("entryentity").get(1).getString("result"));
        // 首行未写查询参数：点击不打开任何页面；写有检查结果参数时打开该合法性检查报告
        calcReport.hyperLinkClick("entryentity", "item", 0);
        assertTrue(calcReport.getShownForms().isEmpty());
        Object checkId = check.getModel().getDataEntity().getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(calcReport.getModel().getDataEntity().getPkValue(), "pct_calcreport");
        // Writes the check report id into row 0 as JSON under checkResultId, then saves it.
        stored.getDynamicObjectCollection("entryentity").get(0).set("param", "{\"checkResultId\":\"" + checkId + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // The report is opened again from the end page so that it loads the saved param.
        end.click("calcreport");
        FormView withParam = end.openLastShown();
        withParam.hyperLinkClick("entryentity", "item", 0);
        // The form opened from the link is the same check report, shown by its primary key.
        assertEquals(checkId, withParam.openShown(withParam.getShownForms().get(0)).getModel().getDataEntity().getPkValue());

        // 报告列表：按组织列出两张报告，打开时按类型给标题
        ListView list = Forms.openList("pct_calcreport", null);
        // The org has two reports in the list: the legality check report and the calc report.
        assertEquals(2, list.getRows().size());
        // The row is found by primary key because the list order is not asserted.
        int checkRow = list.getRowPks().indexOf(check.getModel().getDataEntity().getPkValue());
        list.hyperLinkClick("billno", checkRow);
        assertEquals("项目费用结转合法性检查报告", list.lastShownForm().getCaption());
    }

    /** 项目 B 按规则结转回 A 成环，项目 D 也结转到 A：嵌套检查报出该环，只试算 */
    @Test
    void ruleCycleFailsTheNestCheck() throws InterruptedException {
        DynamicObject prjB = BusinessDataServiceHelper.loadSingle(1720002L, "bd_project");
        // B switches to rule-based carrying, so the saved rule below sends its cost to A.
        prjB.set("feecarrymethod", "RULE");
        DynamicObject prjD = BusinessDataServiceHelper.newDynamicObject("bd_project");
        prjD.set("id", 1720004L);
        prjD.set("number", "PRJ-D");
        prjD.set("accountorg", 100001L);
        prjD.set("feecarrymethod", "RULE");
        List<DynamicObject> rows = new ArrayList<>(List.of(prjB, prjD));
        // One approved rule per sender, each carrying 100% to project 1720001.
        for (long sender : new long[]{1720002L, 1720004L}) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bd_carryovercostrule");
            rule.set("project", sender);
            rule.set("billstatus", "C");
            DynamicObject target = rule.getDynamicObjectCollection("entryentity").addNew();
            target.set("targetproject", 1720001L);
            target.set("carryrate", 100);
            rows.add(rule);
        }
        // Projects and rules go in one save, so the new project D exists when its rule is stored.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        FormView wizard = openWizard();
        wizard.invokeOperation("calc");
        FormView running = wizard.openLastShown();
        FormView end = running.openShown(runTask(running));

        assertEquals("合法性检查不通过，请查看合法性检查报告。", ((Label) end.getControl("labfail")).getText());
        end.click("checkresult");
        List<String> failed = new ArrayList<>();
        for (DynamicObject row : end.openLastShown().getModel().getEntryEntity("entryentity")) {
            if ("6".equals(row.getString("result"))) {
                failed.add(row.getString("checkdesc"));
            }
        }
        assertEquals(1, failed.size(), failed.toString());
        // Exactly one failed item, and it names PRJ-A with the cycle text.
        assertTrue(failed.get(0).contains("PRJ-A") && failed.get(0).contains("存在循环"), failed.get(0));
    }

    @Test
    void wbsCarriedToWbsWithoutParentFailsTheCalc() throws InterruptedException {
        DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("bd_wbs");
        wbs.set("id", 1770001L);
        wbs.set("number", "PRJ-A.01");
        wbs.set("project", 1720001L);
        // A WBS whose carry method is "WBS" but which has no parent is what makes the calc step
        // fail.
        wbs.set("feecarrymethod", "WBS");
        wbs.set("businessstate", "A");
        wbs.set("ischeck", true);
        SaveServiceHelper.save(new DynamicObject[]{wbs});
        FormView wizard = openWizard();
        wizard.invokeOperation("calc");
        FormShowParameter shown = wizard.lastShownForm();
        FormView running = wizard.openShown(shown);
        FormView end = running.openShown(runTask(running));

        assertEquals("计算失败，请查看计算报告。", ((Label) end.getControl("labfail")).getText());
        // On this failure the report itself has type "3" and its first step result "3", unlike the
        // check-failure path.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(shown.getCustomParam("calcReportId"), "pct_calcreport");
        assertEquals("3", report.getString("type"));
        DynamicObject step = report.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3", step.getString("result"));
        assertTrue(step.getString("checkdesc").startsWith("WBS\"PRJ-A.01\"的费用结转方式为\"结转到WBS\""), step.getString("checkdesc"));
        // The account lock is released even when the calculation fails.
        assertTrue(MutexHelper.enableReentrant("pct_pctfeetranswizards", "200001", "calc"));
    }
}
