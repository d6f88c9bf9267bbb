/*
 * Drives project cost transfer on a host loaded with the base and cost-transfer fixtures. It
 * covers the wizard's selectors and refusals and a calc run that saves one bill per cost object by
 * its carry method. It checks the calc, check and result pages reached from the end page, a calc
 * with nothing to transfer, and a report left by a restart. It also covers the legality check on
 * its own and editing, auditing and guarding the transfer bill. The calc type doubles as the
 * account mutex key here.
 */
package kd.macc.pct.algox.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.BackgroundTasks;
import kd.bos.host.form.BillView;
import kd.bos.host.form.FormView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.pct.HostTest;

/**
 * 项目成本结转：向导、计算与检查任务、成本结转报告与结束页、项目成本结转单
 */
class CostTransferTest extends HostTest {

    /**
     * Used both as the check setting calType and as the mutex type.
     */
    private static final String CAL_TYPE = "pct_costranswizards";

    /** 结转单分录中实际结转及随之重算的金额 */
    private static final String[] BALANCES = {"comactamt", "comactcnyamt", "endamt", "endcnyamt", "comsumamt", "comsumcnyamt"};

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/costtrans.json");
    }

    /** 向导：选已结束初始化的账簿和要结转的项目 */
    private FormView openWizard(Long... projectIds) {
        FormView wizard = Forms.openForm("pct_costranswizards", null);
        wizard.getModel().setValue("costaccount", 200001L);
        // The multi-select project field is set from a plain ID array.
        wizard.getModel().setValue("mulproject", projectIds);
        return wizard;
    }

    /** 等后台任务结束后进度条再走一次：任务页关闭并打开下一页 */
    private FormShowParameter runTask(FormView running) throws InterruptedException {
        assertTrue(BackgroundTasks.current().awaitAll(60, TimeUnit.SECONDS));
        assertTrue(BackgroundTasks.current().getFailures().isEmpty(), () -> String.valueOf(BackgroundTasks.current().getFailures()));
        running.progressTick("acaclacprogressbarap");
        assertTrue(running.isClosed());
        return running.lastShownForm();
    }

    private static List<Long> ids(Object mulRef) {
        List<Long> ids = new ArrayList<>();
        if (mulRef == null) {
            return ids;
        }
        for (DynamicObject row : (DynamicObjectCollection) mulRef) {
            // Each row of a multi-select value carries the chosen ID in fbasedataid_id. A null
            // value gives an empty list.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /** 分录金额按“/”连接，去掉尾零 */
    private static String amounts(DynamicObject entry, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            // 0.60 prints as "0.6" and 500.00 as "500".
            values.add(entry.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return String.join("/", values);
    }

    /** 报告分录：检查项/步骤及其结果 */
    private static List<String> results(FormView report) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : report.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("item") + ":" + row.getString("result"));
        }
        return rows;
    }

    @Test
    void wizardSelectorsAndRefusals() {
        FormView wizard = Forms.openForm("pct_costranswizards", null);
        assertEquals(100001L, ((DynamicObject) wizard.getModel().getValue("org")).getLong("id"));
        // 只可选已结束初始化的账簿；选账簿带出项目成本当前期间和核算政策的币别
        assertEquals(List.of(200001L), Forms.candidateIds(wizard.f7("costaccount")));
        wizard.getModel().setValue("costaccount", 200001L);
        assertEquals(202403L, ((DynamicObject) wizard.getModel().getValue("period")).getLong("id"));
        // The currency is filled from the account along with the period.
        assertEquals(1L, ((DynamicObject) wizard.getModel().getValue("currency")).getLong("id"));
        // 项目：本组织已审核、未关闭的项目；WBS：另需结转方式不为“不结转”
        assertEquals(List.of(1800101L, 1800102L, 1800103L, 1800104L, 1800106L, 1800107L),
                Forms.candidateIds(wizard.f7("mulproject")));
        assertEquals(List.of(1800201L, 1800203L), Forms.candidateIds(wizard.f7("mulwbs")));

        wizard.invokeOperation("calc");
        // Calc with no project selected shows an error and goes no further.
        assertEquals(List.of("计算失败。项目号为空。"), wizard.getNoticeTexts("error"));
        // 只选WBS时带出其项目；改选项目清空WBS，WBS只可选所选项目的
        wizard.getModel().setValue("mulwbs", new Long[]{1800203L});
        // Choosing only a WBS fills in its project.
        assertEquals(List.of(1800102L), ids(wizard.getModel().getValue("mulproject")));
        wizard.getModel().setValue("mulproject", new Long[]{1800101L});
        // Choosing a project clears the WBS selection, and the WBS selector then offers only that
        // project's WBS.
        assertTrue(ids(wizard.getModel().getValue("mulwbs")).isEmpty());
        assertEquals(List.of(1800201L), Forms.candidateIds(wizard.f7("mulwbs")));

        // 账簿上另一次成本结转未结束时不能计算
        assertTrue(MutexHelper.require(CAL_TYPE, "200001", "calc", true, new StringBuilder()));
        wizard.invokeOperation("calc");
        assertTrue(wizard.getShownForms().isEmpty());
        // Index 1 is read because the first error is still the empty-project refusal.
        assertTrue(wizard.getNoticeTexts("error").get(1).contains("正在进行项目成本结转"), wizard.getNotices().toString());
    }

    @Test
    void calcTransfersEachCostObjectByItsCarryMethod() throws InterruptedException {
        FormView wizard = openWizard(1800101L, 1800102L, 1800103L);
        wizard.invokeOperation("calc");
        FormShowParameter shown = wizard.lastShownForm();
        // Calc opens the cost task running page, not the fee transfer one.
        assertEquals("pct_costtaskrunning", shown.getFormId());
        FormView running = wizard.openShown(shown);
        FormView end = running.openShown(runTask(running));
        assertEquals("pct_costterminalend", end.getMeta().getFormId());
        assertEquals(Boolean.TRUE, end.getVisible("panelsuccess"));

        // 每个成本对象一张本期结转单，本期原有的结转单被替换；
        // 按比例：累计发生 900 × 收入确认 600 / 合同 1000 − 已结转 300 = 240；其他方式：期初加本期全部结转
        Map<String, String> bills = new TreeMap<>();
        // Bills are selected by period 202403 and account 200001.
        for (DynamicObject bill : BusinessDataServiceHelper.load("pct_costtranresult", "id",
                new QFilter[]{new QFilter("period", "=", 202403L), new QFilter("costaccount", "=", 200001L)})) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
            // Each key maps to lastcalcperiod:currrate:exchrate, then original-currency amounts,
            // then base-currency amounts.
            bills.put(bill.getString("costobject.number"), bill.getLong("lastcalcperiod.id") + ":"
                    + amounts(entry, "currrate") + ":" + amounts(bill, "exchrate") + ":"
                    + amounts(entry, "startamt", "curramt", "comactamt", "endamt", "currsumamt", "comsumamt") + ":"
                    + amounts(entry, "startcnyamt", "currcnyamt", "comactcnyamt", "endcnyamt"));
        }
        // For CO-P: 900 × 0.6 = 540 cumulative, less 300 already carried gives 240, and 200 + 400
        // − 240 leaves 360. For CO-F everything is carried: 100 + 250 = 350, which at 0.14 is 49
        // in base currency with 0 left.
        assertEquals(Map.of(
                "CO-F", "0:0:0.14:100/250/350/0/400/400:14/35/49/0",
                "CO-P", "202402:0.6:1:200/400/240/360/900/540:200/400/240/360",
                "CO-V", "0:0:1:0/80/80/0/80/80:0/80/80/0"), bills);
        // The fixture bill 1800402 of this period is gone after the run.
        assertNull(BusinessDataServiceHelper.loadSingle(1800402L, "pct_costtranresult"));

        // 计算报告：未确认收入的比例结转对象不生成结转单，结转步骤提醒，可查看明细
        end.click("calcreport");
        FormView calcReport = end.openLastShown();
        // Only the result step differs, with "7"; its row, index 3, links to the detail.
        assertEquals(List.of("数据准备:4", "合规性校验:4", "清理数据:4", "处理计算结果:7"), results(calcReport));
        assertEquals("5", calcReport.getModel().getValue("type"));
        calcReport.hyperLinkClick("entryentity", "item", 3);
        FormView detail = calcReport.openLastShown();
        assertEquals("pct_costreportdetail", detail.getMeta().getFormId());
        assertEquals("成本核算对象“CO-Z”不存在费用结转，未生成项目成本结转单。",
                detail.getModel().getEntryEntity("entryentity").get(0).getString("checkdetail"));
        // The status control is visible on this detail page.
        assertEquals(Boolean.TRUE, detail.getVisible("status"));

        end.click("checkresult");
        assertEquals(List.of("项目成本结转单已生成凭证检查:5", "汇率维护检查:5", "成本结转比例检查:5",
                "项目费用结转后新增费用检查:5", "成本结转前项目费用结转检查:5"), results(end.openLastShown()));
        // 结转单列表：带出组织与已结束初始化的账簿
        end.click("costtranresult");
        ListView results = end.openLastShown();
        assertEquals("pct_costtranresult", results.getMeta().getFormId());
        // The list caches the account as a bare ID, not a JSON array.
        assertEquals("200001", results.getPageCacheImpl().asMap().get("costaccount"));
        assertEquals(4, results.getRows().size());

        // 报告列表：此次的计算报告与检查报告及此前的一张，打开时按类型给标题
        ListView list = Forms.openList("pct_costreport", null);
        // The count includes one report that was in the fixture before this run.
        assertEquals(3, list.getRows().size());
        list.hyperLinkClick("billno", list.getRowPks().indexOf(calcReport.getModel().getDataEntity().getPkValue()));
        assertEquals("项目成本结转报告", list.lastShownForm().getCaption());
        // 结束后释放账簿的结转互斥
        assertTrue(MutexHelper.enableReentrant(CAL_TYPE, "200001", "calc"));
    }

    @Test
    void calcWithoutCostObjectsToTransferFails() throws InterruptedException {
        // 所选项目不结转成本：没有要结转的成本核算对象，计算失败，报告写明原因，释放互斥
        FormView wizard = openWizard(1800106L);
        wizard.invokeOperation("calc");
        FormView running = wizard.openLastShown();
        FormView end = running.openShown(runTask(running));
        assertEquals("计算失败，请查看计算报告。", ((Label) end.getControl("labfail")).getText());
        end.click("calcreport");
        FormView report = end.openLastShown();
        assertEquals("3", report.getModel().getValue("type"));
        // Data preparation fails with "3" and every later step stays at "1".
        assertEquals(List.of("数据准备:3", "合规性校验:1", "清理数据:1", "处理计算结果:1"), results(report));
        DynamicObject step = report.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("未找到需要结转的成本核算对象范围。", step.getString("checkdesc"));
        // The same reason is written to both checkdesc and subparam.
        assertEquals("未找到需要结转的成本核算对象范围。", step.getString("subparam"));
        assertTrue(MutexHelper.enableReentrant(CAL_TYPE, "200001", "calc"));
    }

    @Test
    void reportOfRunStoppedByRestartIsMarkedAndReleasesTheAccount() {
        // 计算中的服务器重启：打开其计算报告时标记为重启（9），释放账簿当期的结转互斥并提示
        assertTrue(MutexHelper.require(CAL_TYPE, "200001", "calc", true, new StringBuilder()));
        BillView report = Forms.openBill("pct_costreport", 1801201L);
        // Opening the report rewrites its stored type, not only the form's copy.
        assertEquals("9", BusinessDataServiceHelper.loadSingle(1801201L, "pct_costreport").getString("type"));
        assertEquals(List.of("监控到容器在计算过程中发生了重启，请重新进行计算。"), report.getNoticeTexts("message"));
        assertTrue(MutexHelper.enableReentrant(CAL_TYPE, "200001", "calc"));
    }

    @Test
    void checkOnlyReportsBillWhoseVoucherWasGenerated() throws InterruptedException {
        // Check on these two projects, which meet a bill with a voucher and late fee entries.
        FormView wizard = openWizard(1800104L, 1800107L);
        wizard.invokeOperation("check");
        FormShowParameter setting = wizard.lastShownForm();
        assertEquals("cad_checktasksetting", setting.getFormId());
        assertEquals(CAL_TYPE, setting.getCustomParam("calType"));

        // 检查任务设置页（共享成本库）：按检查类型的全部检查项建任务记录，以检查任务打开任务执行页
        // （检查任务不是任务配置，执行页取检查任务类）
        FormShowParameter running = new FormShowParameter();
        running.setFormId("pct_costtaskrunning");
        running.setCustomParam("calcParam", setting.getCustomParam("calcParam"));
        running.setCustomParam("taskConfigId", 1938000000L);
        running.setCustomParam("taskRecordId", CalcCheckHelper.initTaskRecord("项目成本结转合法性检查",
                new ArrayList<>(), CAL_TYPE, "pct"));
        FormShowParameter next = runTask(Forms.open(running));

        assertEquals("pct_costreport", next.getFormId());
        assertEquals("项目成本结转合法性检查报告", next.getCaption());
        FormView report = Forms.open(next);
        // billtype "1" here, against "2" on the fee transfer calc report.
        assertEquals("1", report.getModel().getValue("billtype"));
        assertEquals("3", report.getModel().getValue("type"));
        // 已生成凭证的本期结转单不通过；费用分摊晚于项目费用结转：未完成结转不通过，结转后新增费用提醒
        assertEquals(List.of("项目成本结转单已生成凭证检查:6", "汇率维护检查:5", "成本结转比例检查:5",
                "项目费用结转后新增费用检查:7", "成本结转前项目费用结转检查:6"), results(report));
        DynamicObjectCollection rows = report.getModel().getEntryEntity("entryentity");
        assertEquals("项目成本结转失败，有1条项目成本结转单已经生成了凭证，请先删除凭证再进行项目成本结转。",
                rows.get(0).getString("checkdesc"));
        assertEquals("存在成本核算对象在项目费用结转后新增了费用单据，请确认。", rows.get(3).getString("checkdesc"));
        assertEquals("存在成本核算对象未完成项目费用结转。", rows.get(4).getString("checkdesc"));

        // The first row links to a detail naming the bill whose voucher blocks the transfer.
        report.hyperLinkClick("entryentity", "item", 0);
        FormView detail = report.openLastShown();
        assertEquals("pct_costreportdetail", detail.getMeta().getFormId());
        assertEquals("完工成本结转单据CT-2403-V已生成凭证，请先删除凭证再进行项目成本结转。",
                detail.getModel().getEntryEntity("entryentity").get(0).getString("checkdetail"));
        assertEquals(Boolean.FALSE, detail.getVisible("status"));
    }

    @Test
    void editingTransferredAmountRecalculatesBalancesAndSaves() {
        // 1800402 is an audited bill of the current period.
        BillView bill = Forms.openBill("pct_costtranresult", 1800402L);
        // 本期未生成凭证的结转单反审核后调整
        OperationResult unaudit = bill.invokeOperation("unaudit");
        assertTrue(unaudit.isSuccess(), unaudit.getMessage());
        // After unaudit the model's status is back to "A".
        assertEquals("A", bill.getModel().getValue("billstatus"));
        // 美元项目：实际结转本位币金额按单据汇率 0.14 随实际结转金额调整，期末余额与累计结转随之重算
        bill.getModel().setValue("comactamt", new BigDecimal("300"), 0);
        // 300 × 0.14 gives 42. The end balances 50 and 7 plus the carried 300 and 42 make 350 and
        // 49.
        assertEquals("300/42/50/7/350/49", amounts(bill.getModel().getEntryEntity("entryentity").get(0), BALANCES));
        OperationResult save = bill.invokeOperation("save");
        assertTrue(save.isSuccess(), save.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(1800402L, "pct_costtranresult")
                .getDynamicObjectCollection("entryentity").get(0);
        // The stored entry holds the same recalculated amounts as the model.
        assertEquals("300/42/50/7/350/49", amounts(stored, BALANCES));
        // 调整后提交、审核
        assertTrue(bill.invokeOperation("submit").isSuccess());
        OperationResult audit = bill.invokeOperation("audit");
        assertTrue(audit.isSuccess(), audit.getMessage());
        // Audit is checked on the stored bill.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1800402L, "pct_costtranresult").getString("billstatus"));

        // 只改实际结转本位币金额时只重算本位币余额
        bill.getModel().setValue("comactcnyamt", new BigDecimal("40"), 0);
        // Changing only the base amount moves only base-currency values: 49 − 40 leaves 9, and the
        // cumulative base amount drops by 2 to 47.
        assertEquals("300/40/50/9/350/47", amounts(bill.getModel().getEntryEntity("entryentity").get(0), BALANCES));
    }

    @Test
    void unauditAndSaveGuards() {
        // 已生成凭证的结转单不能反审核
        BillView withVoucher = Forms.openBill("pct_costtranresult", 1800403L);
        OperationResult refused = withVoucher.invokeOperation("unaudit");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("单据CT-2403-V已生成凭证，不能反审核。"), refused.getMessage());
        // The refused unaudit leaves the stored status at "C".
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1800403L, "pct_costtranresult").getString("billstatus"));

        // 历史期间的结转单不能反审核，也不能保存
        BillView past = Forms.openBill("pct_costtranresult", 1800401L);
        OperationResult pastUnaudit = past.invokeOperation("unaudit");
        assertTrue(pastUnaudit.getMessage().contains("单据CT-2402-P为成本账簿历史期间的数据，不能反审核。"), pastUnaudit.getMessage());
        OperationResult pastSave = past.invokeOperation("save");
        assertFalse(pastSave.isSuccess());
        assertTrue(pastSave.getMessage().contains("单据CT-2402-P非成本账簿当前期间，不能保存和提交。"), pastSave.getMessage());
    }
}
