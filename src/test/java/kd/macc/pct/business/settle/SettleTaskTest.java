/*
 * Runs each settlement step class through SettleTaskRunner against fixture data loaded by
 * startHost, then checks the returned CalcSettleResult: its status against the SUCC, FAIL or
 * confirm values, its remark, and its jump pages written as "openType:sourcepage" strings. The
 * static helpers read back what the step stored: the allocation and bill status pairs, the report
 * entry rows and the cost account's current period. Tests therefore assert both the result object
 * and the persisted data. Several tests run steps one after another, so a later run sees what the
 * earlier one wrote and the order of calls matters.
 */
package kd.macc.pct.business.settle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.form.FormView;
import kd.bos.host.form.Forms;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.settle.SettleTaskRunner;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.pct.HostTest;

/**
 * 结算流程的各步骤，由结算框架按任务类运行
 */
class SettleTaskTest extends HostTest {

    /**
     * Package prefix that turns a short task name into a class name, e.g. "CostCenterInAllocTask"
     * becomes kd.macc.pct.business.settle.task.CostCenterInAllocTask.
     */
    private static final String TASKS = "kd.macc.pct.business.settle.task.";
    /**
     * Read from the enum rather than written out, so the assertions follow whatever value the enum
     * holds.
     */
    private static final String SUCC = CalcSettleEnum.SETTLESUB_SUCC.getValue();
    private static final String FAIL = CalcSettleEnum.SETTLESUB_FAIL.getValue();

    /**
     * Always uses org 100001, app "pct" and a null step parameter; tests that need another org or
     * a JSON parameter call SettleTaskRunner.run themselves.
     */
    private static CalcSettleResult run(String task, long costAccountId, long periodId) {
        return SettleTaskRunner.run(TASKS + task, 100001L, costAccountId, periodId, "pct", null);
    }

    /** 跳转页：类型:页面 */
    private static List<String> pages(CalcSettleResult result) {
        // Keeps the result's page order, so comparing whole lists also checks the order of pages,
        // e.g. a list page of pct_matalloc becomes "list:pct_matalloc".
        List<String> pages = new ArrayList<>();
        for (SettleJumpPage page : result.getJumpPages()) {
            pages.add(page.getOpenType() + ":" + page.getSourcepage());
        }
        return pages;
    }

    private static Object reportId(CalcSettleResult result, int page) {
        // The page index picks which jump page's "id" parameter is read; tests pass the index of a
        // report page to load the report the step wrote.
        return result.getJumpPages().get(page).getParam().get("id");
    }

    /** 单据的分配状态+单据状态，按单据id排序 */
    private static List<String> states(String entity) {
        List<String> states = new ArrayList<>();
        // A null filter reads every row of the entity, ordered by id, so list position is stable
        // between runs; allocstatus "2" and billstatus "C" give "2C".
        for (DynamicObject row : QueryServiceHelper.query(entity, "allocstatus,billstatus", null, "id")) {
            states.add(row.getString("allocstatus") + row.getString("billstatus"));
        }
        return states;
    }

    /** 报告分录：检查项/步骤及其结果 */
    private static List<String> reportRows(Object reportId, String entity) {
        List<String> rows = new ArrayList<>();
        // Loads the report by id and joins each entryentity row's item and result, e.g.
        // "汇率维护检查:6".
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(reportId, entity).getDynamicObjectCollection("entryentity")) {
            rows.add(row.getString("item") + ":" + row.getString("result"));
        }
        return rows;
    }

    /** 成本中心内费用分配步骤引入费用归集单，分配（含直接分配）并确认 */
    @Test
    void inAllocationStepImportsAllocatesAndConfirms() {
        // Fixtures are passed in order; the later file adds the allocation bills to the base data.
        startHost("fixture/base.json", "fixture/ccalloc.json");
        CalcSettleResult result = run("CostCenterInAllocTask", 200002L, 202401L);
        assertEquals(SUCC, result.getStatus());
        assertEquals("成本中心内费用分配与确认完成，共确认2条单据。", result.getRemark());
        // Two "2C" entries match the count of 2 in the remark.
        assertEquals(List.of("2C", "2C"), states("pct_costcenterinalloc"));
        assertEquals(List.of("list:pct_costcenterinalloc", "bill:cad_allocreport"), pages(result));
        assertEquals("HyperLink", result.getJumpPages().get(0).getParam().get("source"));
        assertEquals("13", BusinessDataServiceHelper.loadSingle(reportId(result, 1), "cad_allocreport").getString("taskname"));
    }

    /** 成本中心间费用分配步骤；其后成本中心内步骤带入确认的间分配结果，分配失败时报出单据的校验信息；已确认后不能重新引入 */
    @Test
    void betweenAllocationStepThenInAllocationOnItsResults() {
        startHost("fixture/base.json", "fixture/ccalloc.json");
        CalcSettleResult result = run("CostCenterAllocTask", 200002L, 202401L);
        // Status and remark are joined with "|" so one assertion shows both values when it fails.
        assertEquals(SUCC + "|成本中心间费用分配与确认完成，共确认1条单据。", result.getStatus() + "|" + result.getRemark());
        assertEquals(List.of("2C"), states("pct_costcenteralloc"));
        assertEquals(List.of("list:pct_costcenteralloc", "bill:cad_allocreport"), pages(result));

        // 受益成本中心二、三没有“产量”的动因值
        result = run("CostCenterInAllocTask", 200002L, 202401L);
        assertEquals(FAIL, result.getStatus());
        assertTrue(result.getRemark().contains(":成本动因“产量”没有取到分配对象的动因值。"), result.getRemark());
        // The same fixtures give 2 in-allocation bills in the previous test but 5 here, so the
        // import of the confirmed between-allocation results stays stored even though the
        // allocation failed.
        assertEquals(5, QueryServiceHelper.query("pct_costcenterinalloc", "id", null).size());

        result = run("CostCenterAllocTask", 200002L, 202401L);
        // Once the between-allocation bill is confirmed, a second run is refused, and only the
        // list page is returned, with no report page.
        assertEquals("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", result.getRemark());
        assertEquals(List.of("list:pct_costcenteralloc"), pages(result));
    }

    /** 无分配权限时步骤失败；有权限时分配有动因的未分配单据并确认已分配的，余下不能确认的单据计数 */
    @Test
    void materialStepRefusedWithoutPermissionThenAllocatesAndConfirms() {
        startHost("fixture/base.json", "fixture/matalloc.json");
        CalcSettleResult result = run("MatAllocConfirmTask", 200002L, 202401L);
        assertEquals(FAIL + "|当前用户无物料费用归集的分配权限，请联系管理员授权。", result.getStatus() + "|" + result.getRemark());
        assertEquals(List.of("list:pct_matalloc"), pages(result));
        // The refused run leaves every bill in its fixture state.
        assertEquals(List.of("0A", "0A", "1A", "1A", "2C"), states("pct_matalloc"));

        // Loads more data into the running host; only after this does the same step allocate, so
        // the state list can be compared against the line above.
        host.load("fixture/settle.json");
        result = run("MatAllocConfirmTask", 200002L, 202401L);
        // MA-04 直接耗用但没有分配明细，确认被拒绝
        assertEquals(FAIL + "|物料费用分配与确认完成，仍有1条单据未完成分配或确认，请在物料费用归集单列表检查。",
                result.getStatus() + "|" + result.getRemark());
        // Compared with "0A","0A","1A","1A","2C", every bill except the fourth became "2C"; the
        // fourth stays "1A" and is the one bill counted in the remark.
        assertEquals(List.of("2C", "2C", "2C", "1A", "2C"), states("pct_matalloc"));
        assertEquals(List.of("list:pct_matalloc", "bill:cad_allocreport"), pages(result));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(reportId(result, 1), "cad_allocreport").getInt("billcount"));
    }

    /** 五个凭证步骤不做处理，请用户在链接打开的单据列表上确认 */
    @Test
    void voucherStepsAskForConfirmationWithTheirList() {
        startHost("fixture/base.json");
        String[][] steps = {{"CostCenterInAllocVoucherTask", "pct_costcenterinalloc"}, {"CostCenterAllocVoucherTask", "pct_costcenteralloc"},
                {"MatAllocVoucherTask", "pct_matalloc"}, {"FeeTransResultVoucherTask", "pct_feetransresult"},
                {"CostTranResultVoucherTask", "pct_costtranresult"}};
        // Each row pairs a task name with the list entity its link must open; all five steps share
        // one host and fixture.
        for (String[] step : steps) {
            CalcSettleResult result = run(step[0], 200002L, 202401L);
            assertEquals(CalcSettleEnum.SETTLESUB_CONFIRM.getValue(), result.getStatus());
            assertEquals(List.of("list:" + step[1]), pages(result));
            SettleJumpPage link = result.getJumpPages().get(0);
            assertEquals(200002L, link.getParam().get("costaccount"));
            // 链接打开单据列表
            assertEquals(step[1], Forms.openList(link.getSourcepage(), link.getParam()).getMeta().getEntity());
        }
    }

    /** 项目费用结转步骤计算并指向计算报告；计算初始化失败（组织与账簿不符）时步骤失败而非抛出，并释放结转互斥 */
    @Test
    void feeTransferStepCalculatesAndPointsToItsReports() {
        startHost("fixture/base.json", "fixture/feetrans.json");
        // Cost account 200001 and period 202403, unlike the 200002/202401 pair used by the
        // allocation steps.
        CalcSettleResult result = run("PctFeeTransCalcTask", 200001L, 202403L);
        assertEquals(SUCC, result.getStatus());
        assertEquals(List.of("bill:pct_calcreport", "bill:pct_calcreport", "list:pct_feetransresult", "form:pct_feetranswizards"), pages(result));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(reportId(result, 0), "pct_calcreport").getString("type"));
        // One result bill is written by the successful calculation.
        assertEquals(1, BusinessDataServiceHelper.load("pct_feetransresult", "id", null).length);

        // Org 100002 with cost account 200001: calculation setup fails, the step returns FAIL
        // instead of throwing, and one report page fewer is returned.
        result = SettleTaskRunner.run(TASKS + "PctFeeTransCalcTask", 100002L, 200001L, 202403L, "pct", null);
        assertEquals(FAIL, result.getStatus());
        assertEquals(List.of("bill:pct_calcreport", "list:pct_feetransresult", "form:pct_feetranswizards"), pages(result));
        // The wizard's "calc" mutex for account 200001 can be taken again, so the failed run did
        // not leave it held.
        assertTrue(MutexHelper.enableReentrant("pct_pctfeetranswizards", "200001", "calc"));
    }

    /** 合法性检查步骤按检查类型的全部启用检查项检查，不通过时指向检查报告 */
    @Test
    void feeTransferCheckStepReportsItsItems() {
        startHost("fixture/base.json", "fixture/feetrans.json");
        // Removes an exchange rate so that the exchange rate check row reports 6 while the other
        // items report 5.
        DeleteServiceHelper.delete("bd_exrate", new QFilter[]{new QFilter("id", "=", 1710011L)});
        CalcSettleResult result = run("PctFeeTransCheckTask", 200001L, 202403L);
        assertEquals(FAIL, result.getStatus());
        assertEquals(List.of("bill:pct_calcreport", "form:pct_feetranswizards"), pages(result));
        assertEquals(List.of("项目/WBS费用结转循环检查:5", "费用未分配检查:5", "汇率维护检查:6", "项目/WBS数据权限检查:5",
                "费用结转单已生成凭证检查:5"), reportRows(reportId(result, 0), "pct_calcreport"));
        // The failed check stops the step before any fee transfer result is written.
        assertEquals(0, BusinessDataServiceHelper.load("pct_feetransresult", "id", null).length);
    }

    /** 项目成本结转步骤未给项目时失败；按步骤参数所指方案的项目计算，指向计算报告与检查报告 */
    @Test
    void costTransferStepCalculatesTheProjectsOfItsScheme() {
        startHost("fixture/base.json", "fixture/costtrans.json");
        CalcSettleResult result = run("PctCostTransCalcTask", 200001L, 202403L);
        // Without a step parameter no scheme is known, and the step stops with this remark.
        assertEquals(FAIL + "|请选择方案", result.getStatus() + "|" + result.getRemark());
        assertEquals(List.of("list:pct_costtranresult", "form:pct_costranswizards"), pages(result));

        // 步骤参数为向导上保存的方案
        FormView wizard = Forms.openForm("pct_costranswizards", null);
        wizard.getModel().setValue("costaccount", 200001L);
        wizard.getModel().setValue("mulproject", new Long[]{1800101L, 1800102L, 1800103L});
        // Saving the wizard's settings as a scheme is what creates the cad_query_scheme row read
        // next.
        wizard.invokeOperation("savescheme");
        // queryOne with no filter takes a single cad_query_scheme row; the test expects it to be
        // the scheme just saved.
        Object schemeId = QueryServiceHelper.queryOne("cad_query_scheme", "id", null).get("id");
        // The step parameter is JSON whose "calscheme" key holds the scheme id.
        result = SettleTaskRunner.run(TASKS + "PctCostTransCalcTask", 100001L, 200001L, 202403L, "pct", "{\"calscheme\":" + schemeId + "}");
        assertEquals(SUCC, result.getStatus());
        assertEquals(List.of("bill:pct_costreport", "bill:pct_costreport", "list:pct_costtranresult", "form:pct_costranswizards"), pages(result));
        assertEquals(List.of("数据准备:4", "合规性校验:4", "清理数据:4", "处理计算结果:7"), reportRows(reportId(result, 0), "pct_costreport"));
        // 每个成本对象一张本期结转单，原有的本期结转单CT-2403-F被替换
        List<String> bills = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("pct_costtranresult", "costobject.number co,billno",
                new QFilter[]{new QFilter("period", "=", 202403L), new QFilter("costaccount", "=", 200001L)}, "costobject.number")) {
            // Maps each cost object to whether its bill number starts with "CT-", which marks the
            // bill already in the fixture.
            bills.add(bill.getString("co") + ":" + bill.getString("billno").startsWith("CT-"));
        }
        // CO-F now has a bill without "CT-", so CT-2403-F was replaced; CO-V keeps its fixture
        // bill.
        assertEquals(List.of("CO-F:false", "CO-P:false", "CO-V:true"), bills);
        // The fourth page (index 3), the wizard form, carries the org the step ran for.
        assertEquals(100001L, result.getJumpPages().get(3).getParam().get("orgId"));
        assertTrue(MutexHelper.enableReentrant("pct_costranswizards", "200001", "calc"));
    }

    /** 项目成本结转合法性检查步骤报告各检查项 */
    @Test
    void costTransferCheckStepReportsItsItems() {
        startHost("fixture/base.json", "fixture/costtrans.json");
        // The parameter lists project ids directly under "projectIds" instead of naming a scheme.
        CalcSettleResult result = SettleTaskRunner.run(TASKS + "PctCostTransCheckTask", 100001L, 200001L, 202403L, "pct",
                "{\"projectIds\":[1800104,1800107]}");
        assertEquals(FAIL, result.getStatus());
        assertEquals(List.of("bill:pct_costreport", "form:pct_costranswizards"), pages(result));
        assertEquals(List.of("项目成本结转单已生成凭证检查:6", "汇率维护检查:5", "成本结转比例检查:5",
                "项目费用结转后新增费用检查:7", "成本结转前项目费用结转检查:6"), reportRows(reportId(result, 0), "pct_costreport"));
    }

    /**
     * Reads the period row of the given cost account; tests use it to see whether closing moved
     * the period forward.
     */
    private static long currentPeriod(long costAccountId) {
        return QueryServiceHelper.queryOne("pct_costaccountperiod", "period",
                new QFilter[]{new QFilter("costaccount", "=", costAccountId)}).getLong("period");
    }

    /** 结账步骤检查通过后推进期间；不通过的检查项阻止结账；步骤参数的查询方案去掉该检查项后可结账 */
    @Test
    void closeStepMovesThePeriodUnlessACheckBlocksIt() {
        startHost("fixture/base.json", "fixture/close.json");
        CalcSettleResult result = run("PctCloseAccountTask", 200001L, 202403L);
        assertEquals(SUCC, result.getStatus());
        // Closing 202403 successfully moves the current period to 202404.
        assertEquals(202404L, currentPeriod(200001L));
        assertEquals(List.of("list:pct_closeaccountlog"), pages(result));
        // The log list link is filtered by a list holding the one closed cost account.
        assertEquals(List.of(200001L), result.getJumpPages().get(0).getParam().get("costAccountIds"));

        result = run("PctCloseAccountTask", 200002L, 202401L);
        assertEquals(FAIL + "|合法性检查不通过，请查看检查报告。", result.getStatus() + "|" + result.getRemark());
        // The blocked close leaves the period at 202401.
        assertEquals(202401L, currentPeriod(200002L));
        DynamicObject log = QueryServiceHelper.queryOne("pct_closeaccountlog", "operateresult,checktask",
                new QFilter[]{new QFilter("costaccount", "=", 200002L)});
        assertFalse(log.getBoolean("operateresult"));
        // The close log's checktask field holds the id of the check report that blocked the close.
        assertTrue(reportRows(log.getLong("checktask"), "pct_closereport").contains("成本中心内费用分配导入差异检查:6"));

        FormView form = Forms.openForm("pct_closeaccount", null);
        // Clears ischeck on entry row 7 of the close form and saves the form as a scheme; passed
        // as "calscheme", that scheme lets the next run close 202401 into 202402.
        form.getModel().setValue("ischeck", false, 7);
        form.invokeOperation("savescheme");
        Object schemeId = QueryServiceHelper.queryOne("cad_query_scheme", "id", null).get("id");
        result = SettleTaskRunner.run(TASKS + "PctCloseAccountTask", 100001L, 200002L, 202401L, "pct", "{\"calscheme\":" + schemeId + "}");
        assertEquals(SUCC, result.getStatus());
        assertEquals(202402L, currentPeriod(200002L));
    }
}
