/*
 * Runs the project fee carry-over calculation as a settlement task. doExecute builds arguments
 * locally and takes the CALC_CALCULATE mutex for the cost account. It then creates a
 * pct_calcreport row and a task record linked to it, and calls PctCostCalcEngine.actPeriodEndCalc.
 * buildSettleResult maps the engine result to a status and jump pages, and getSourcePageParam
 * supplies the bill list and wizard pages that close every result. No validation step runs before
 * the lock is requested.
 */
package kd.macc.pct.business.settle.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TaskHelper;
import kd.macc.pct.algox.TerminalCalcCheck;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctCostCalcEngine;
import kd.macc.pct.algox.calc.PctCostCalcResult;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

/**
 * 项目费用结转计算任务
 */
public class PctFeeTransCalcTask extends AbstractSettleTask {

    /**
     * Used only as the source page of the wizard jump page.
     */
    private static final String ENTITY = "pct_feetranswizards";
    /**
     * Fixed values written into each new pct_calcreport row; progress and usetime start at zero on
     * every run.
     */
    private static final String CALC_REPORT_BILLTYPE = "2";
    private static final String CALC_REPORT_TYPE = "2";
    private static final String BILLSTATUS_AUDITED = "C";
    private static final Integer PROGRESS_INIT = 0;
    private static final Long USETIME_INIT = 0L;

    /**
     * Arguments are built before the lock, so the lock is requested even though nothing has been
     * checked yet.
     */
    public CalcSettleResult doExecute() {
        Long costAccountId = context.getCostaccountId();

        // 1. 构建参数
        PctCostCalcArgs args = buildArgs();

        // 2. 申请互斥锁，防重复执行
        String lockErrStr = PctMutexHelper.requireMutex(PctMutexEnum.CALC_CALCULATE, costAccountId);
        // A non-empty string from requireMutex means the lock could not be taken; the run stops
        // there, and only the source pages are returned as jump targets.
        if (StringUtils.isNotEmpty(lockErrStr)) {
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    lockErrStr, lockErrStr);
            result.setJumpPages(getSourcePageParam());
            return result;
        }

        // All saving and engine work sits inside this try so that an exception frees the lock.
        try {
            // 3. 初始化结算报告
            Long calcReportId = initCalcReport();
            // The report id is set before the task record is created so that it can also be
            // written into the record's reportid field.
            args.setCalcReportId(calcReportId);

            // 4. 初始化任务记录
            Long taskRecordId = TaskHelper.initTaskRecord(TerminalCalcCheck.FEETRANSTASK);
            args.setTaskRecordId(taskRecordId);

            // 回写结算报告到任务记录
            if (taskRecordId != null) {
                // The write-back is skipped without error when no record id came back or the
                // record cannot be loaded.
                DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(
                        taskRecordId, "sca_taskrecord");
                if (taskRecord != null) {
                    taskRecord.set("reportid", calcReportId);
                    SaveServiceHelper.update(taskRecord);
                }
            }

            // 5. 算法执行
            PctCostCalcEngine engine = new PctCostCalcEngine();
            // The engine receives args that carry the report id, the task record id and the JSON
            // snapshot made in buildArgs.
            PctCostCalcResult calcResult = engine.actPeriodEndCalc(args);

            // 6. 返回结果
            return buildSettleResult(calcResult);
        } catch (Exception e) {
            // The lock is released, and the original exception is rethrown unchanged.
            PctMutexHelper.releaseMutex(PctMutexEnum.CALC_CALCULATE, costAccountId);
            throw e;
        }
    }

    /**
     * 构建计算参数
     */
    private PctCostCalcArgs buildArgs() {
        // checkConfigId is fixed at 0L. The JSON snapshot is taken last, after the five context
        // fields are set, so the report and task record ids added later in doExecute are not in
        // that string.
        PctCostCalcArgs args = new PctCostCalcArgs();
        args.setOrgId(context.getOrgId());
        args.setCostAccountId(context.getCostaccountId());
        args.setPeriodId(context.getPeriodId());
        args.setStartDate(context.getStartDate());
        args.setEndDate(context.getEndDate());
        args.setCheckConfigId(0L);
        args.setSrcCalcJsonStr(PctCostCalcArgs.toJSONString(args));
        return args;
    }

    /**
     * 初始化结算报告
     */
    private Long initCalcReport() {
        // The id is generated and set before saving, so the caller gets it without reloading the
        // saved object.
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("pct_calcreport");
        Long id = ID.genLongId();
        newCalcReport.set("id", id);
        newCalcReport.set("billtype", CALC_REPORT_BILLTYPE);
        newCalcReport.set("org", context.getOrgId());
        newCalcReport.set("costaccount", context.getCostaccountId());
        newCalcReport.set("period", context.getPeriodId());
        newCalcReport.set("executor", RequestContext.get().getCurrUserId());
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        newCalcReport.set("billstatus", BILLSTATUS_AUDITED);
        newCalcReport.set("progress", PROGRESS_INIT);
        newCalcReport.set("usetime", USETIME_INIT);
        newCalcReport.set("type", CALC_REPORT_TYPE);
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * 根据执行结果构建任务返回
     */
    private CalcSettleResult buildSettleResult(PctCostCalcResult calcResult) {
        // Failure takes priority over warning, and no remark is set, so a failed result carries
        // only its status. A null calcResult leaves the default status and yields just the two
        // source pages.
        CalcSettleResult result = new CalcSettleResult();
        String calcStatus = calcResult != null ? calcResult.getCalcStatus() : null;
        boolean isFail = (calcResult != null && !calcResult.isAllSuccess())
                || "3".equals(calcStatus);
        if (isFail) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("7".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_WARN.getValue());
        }

        // 结算跳转页（仅当计算报告/检查结果非空时添加）
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCalcReportId())) {
            SettleJumpPage reportPage = new SettleJumpPage();
            reportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            reportPage.setName(ResManager.loadKDString("项目费用结转报告", "PctFeeTransCalcTask_0", "macc-pct"));
            reportPage.setSourcepage("pct_calcreport");
            reportPage.getParam().put("id", calcResult.getCalcReportId());
            result.getJumpPages().add(reportPage);
        }
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCheckResultId())) {
            SettleJumpPage checkReportPage = new SettleJumpPage();
            checkReportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            checkReportPage.setName(ResManager.loadKDString("项目费用结转合法性检查报告", "PctFeeTransCalcTask_1", "macc-pct"));
            checkReportPage.setSourcepage("pct_calcreport");
            checkReportPage.getParam().put("id", calcResult.getCheckResultId());
            result.getJumpPages().add(checkReportPage);
        }

        // 始终添加源数据跳转页（结算单列表、向导表单）
        result.getJumpPages().addAll(getSourcePageParam());
        // Report pages come first, followed by the bill list and then the wizard.
        return result;
    }

    /**
     * 获取源页跳转信息
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // A fresh list is built on every call, so callers may append to it or hand it to
        // setJumpPages.
        List<SettleJumpPage> pages = new ArrayList<>(2);

        // 项目费用结转单（列表）
        SettleJumpPage billPage = new SettleJumpPage();
        billPage.setName(ResManager.loadKDString("项目费用结转单", "PctFeeTransCalcTask_2", "macc-pct"));
        billPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        billPage.setSourcepage("pct_feetransresult");
        // The list page is filtered by org and cost account, and the source marker "HyperLink" is
        // passed with them.
        Map<String, Object> billParam = new HashMap<>(4);
        billParam.put("org", context.getOrgId());
        billParam.put("costaccount", context.getCostaccountId());
        billParam.put("source", "HyperLink");
        billPage.setParam(billParam);
        pages.add(billPage);

        // 项目费用结转向导（表单）
        SettleJumpPage wizardPage = new SettleJumpPage();
        wizardPage.setName(ResManager.loadKDString("项目费用结转向导", "PctFeeTransCalcTask_3", "macc-pct"));
        wizardPage.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        wizardPage.setSourcepage(ENTITY);
        // The wizard page receives both org and cost account, under the keys org and costaccount.
        Map<String, Object> wizardParam = new HashMap<>(4);
        wizardParam.put("org", context.getOrgId());
        wizardParam.put("costaccount", context.getCostaccountId());
        wizardPage.setParam(wizardParam);
        pages.add(wizardPage);

        return pages;
    }
}
