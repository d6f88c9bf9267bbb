/*
 * Runs the project cost carry-over as a settlement task. doExecute builds and validates arguments
 * through the parent class, then takes the COST_TRANSFER mutex for the cost account. It then
 * creates a pct_costreport row and a task record linked to it, and passes the arguments to
 * CostTransCalcEngine.actCostTrans. buildSettleResult maps the engine result to a status and jump
 * pages. getSourcePageParam supplies the bill list and wizard pages that are appended to every
 * result, including the lock-failure result.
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
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TaskHelper;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.cost.CostTransCalcEngine;
import kd.macc.pct.algox.cost.CostTransCalcResult;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

/**
 * 项目成本结转任务
 */
public class PctCostTransCalcTask extends AbstractPctCostTransTask {

    /**
     * Fixed values written into each new pct_costreport row by initCalcReport; progress and
     * usetime start at zero on every run.
     */
    private static final String CALC_REPORT_BILLTYPE_TRANS = "2";
    private static final String CALC_REPORT_TYPE_TRANS = "2";
    private static final String BILLSTATUS_AUDITED = "C";
    private static final Integer PROGRESS_INIT = 0;
    private static final Long USETIME_INIT = 0L;

    @Override
    protected String getTaskDisplayName() {
        return ResManager.loadKDString("项目成本结转", "PctCostTransCalcTask_0", "macc-pct");
    }

    public CalcSettleResult doExecute() {
        Long costAccountId = context.getCostaccountId();

        // 1. 构建参数并校验
        CostTransCalcArgs args = buildArgs();
        // validateArgs yields a non-empty message on failure, and the task then returns before any
        // lock is taken or any row is saved.
        String validateErr = validateArgs(args);
        if (StringUtils.isNotEmpty(validateErr)) {
            return buildValidateFailResult(validateErr);
        }

        // 2. 申请互斥锁，防重复执行
        String lockErrStr = PctMutexHelper.requireMutex(PctMutexEnum.COST_TRANSFER, costAccountId);
        // requireMutex returns a non-empty string when the lock for this cost account cannot be
        // taken. That text fills both message slots, and only the source pages are offered as jump
        // targets.
        if (StringUtils.isNotEmpty(lockErrStr)) {
            CalcSettleResult result = getCalcSettleResult(
                    CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    lockErrStr, lockErrStr);
            result.setJumpPages(getSourcePageParam());
            return result;
        }

        // Every step that writes data or runs the engine sits inside this try, so any exception
        // frees the lock before it propagates.
        try {
            // 3. 初始化结算报告
            Long calcReportId = initCalcReport();
            // The report is created before the task record so that its id can go both to the
            // engine and into the record's reportid field.
            args.setCalcReportId(calcReportId);

            // 4. 初始化任务记录
            Long taskRecordId = TaskHelper.initTaskRecord(CostTransCalcConstants.COSTTRANSTASK);
            args.setTaskRecordId(taskRecordId);

            // 回写结算报告到任务记录
            if (taskRecordId != null) {
                // Links the task record to the report; this is skipped without error when no
                // record id was returned or the record cannot be loaded.
                DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(
                        taskRecordId, "sca_taskrecord");
                if (taskRecord != null) {
                    taskRecord.set("reportid", calcReportId);
                    SaveServiceHelper.update(taskRecord);
                }
            }

            // 5. 算法执行
            CostTransCalcEngine engine = new CostTransCalcEngine();
            // The engine receives args that already carry both the report id and the task record
            // id set above.
            CostTransCalcResult calcResult = engine.actCostTrans(args);

            // 6. 返回结果
            return buildSettleResult(calcResult);
        } catch (Exception e) {
            // The lock is released before the same exception is rethrown unchanged, so the caller
            // still sees the failure.
            PctMutexHelper.releaseMutex(PctMutexEnum.COST_TRANSFER, costAccountId);
            throw e;
        }
    }

    /**
     * 初始化结算报告
     */
    private Long initCalcReport() {
        // The id is generated and set before saving, so the method can return it without reloading
        // the saved object.
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject(
                "pct_costreport");
        Long id = ID.genLongId();
        newCalcReport.set("id", id);
        newCalcReport.set("billtype", CALC_REPORT_BILLTYPE_TRANS);
        newCalcReport.set("org", context.getOrgId());
        newCalcReport.set("costaccount", context.getCostaccountId());
        newCalcReport.set("period", context.getPeriodId());
        // The executor is whoever owns the current request context, not a value taken from the
        // task context.
        newCalcReport.set("executor", RequestContext.get().getCurrUserId());
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        newCalcReport.set("billstatus", BILLSTATUS_AUDITED);
        newCalcReport.set("progress", PROGRESS_INIT);
        newCalcReport.set("usetime", USETIME_INIT);
        newCalcReport.set("type", CALC_REPORT_TYPE_TRANS);
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * 根据执行结果构建任务返回
     */
    private CalcSettleResult buildSettleResult(CostTransCalcResult calcResult) {
        // Failure takes priority over warning: isAllSuccess false with status "7" is reported as
        // failed. With a null calcResult, calcStatus is null and isFail is false, so the status
        // stays at the CalcSettleResult default and only the two source pages are returned.
        CalcSettleResult result = new CalcSettleResult();
        String calcStatus = calcResult != null ? calcResult.getCalcStatus() : null;
        boolean isFail = (calcResult != null && !calcResult.isAllSuccess())
                || "3".equals(calcStatus);
        if (isFail) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
            // A remark is set only when the engine supplied a non-empty error message; otherwise
            // the failed result carries just the status.
            if (calcResult != null && StringUtils.isNotEmpty(calcResult.getErrorMsg())) {
                result.setRemark(calcResult.getErrorMsg());
            }
        } else if ("7".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_WARN.getValue());
        }

        // 结算跳转页：结算报告 + 合法性检查报告（仅当存在时添加）
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCalcReportId())) {
            SettleJumpPage reportPage = new SettleJumpPage();
            reportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            reportPage.setName(ResManager.loadKDString("项目成本结转报告",
                    "PctCostTransCalcTask_1", "macc-pct"));
            reportPage.setSourcepage("pct_costreport");
            reportPage.getParam().put("id", calcResult.getCalcReportId());
            result.getJumpPages().add(reportPage);
        }
        // The check result is opened as a bill of the same pct_costreport entity, keyed by its own
        // id.
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCheckResultId())) {
            SettleJumpPage checkReportPage = new SettleJumpPage();
            checkReportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            checkReportPage.setName(ResManager.loadKDString("项目成本结转合法性检查报告",
                    "PctCostTransCalcTask_2", "macc-pct"));
            checkReportPage.setSourcepage("pct_costreport");
            checkReportPage.getParam().put("id", calcResult.getCheckResultId());
            result.getJumpPages().add(checkReportPage);
        }

        // 始终添加源数据跳转页（结算单列表、向导表单）
        result.getJumpPages().addAll(getSourcePageParam());
        // The order of pages is report, check report, bill list, then wizard.
        return result;
    }

    /**
     * 获取源页跳转信息
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // A new list is built on every call, so buildSettleResult can append it and doExecute can
        // pass it to setJumpPages.
        List<SettleJumpPage> pages = new ArrayList<>(2);

        // 项目成本结转单（列表）
        SettleJumpPage billPage = new SettleJumpPage();
        billPage.setName(ResManager.loadKDString("项目成本结转单",
                "PctCostTransCalcTask_3", "macc-pct"));
        billPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        billPage.setSourcepage("pct_costtranresult");
        // The list page is filtered by org and cost account, and the source marker "HyperLink"
        // travels with them.
        Map<String, Object> billParam = new HashMap<>(4);
        billParam.put("org", context.getOrgId());
        billParam.put("costaccount", context.getCostaccountId());
        billParam.put("source", "HyperLink");
        billPage.setParam(billParam);
        pages.add(billPage);

        // 项目成本结转向导（表单）
        SettleJumpPage wizardPage = new SettleJumpPage();
        wizardPage.setName(ResManager.loadKDString("项目成本结转向导",
                "PctCostTransCalcTask_4", "macc-pct"));
        wizardPage.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        wizardPage.setSourcepage("pct_costranswizards");
        Map<String, Object> wizardParam = new HashMap<>(4);
        // The wizard page receives only the org id, under the key orgId.
        wizardParam.put("orgId", context.getOrgId());
        wizardPage.setParam(wizardParam);
        pages.add(wizardPage);

        return pages;
    }

}
