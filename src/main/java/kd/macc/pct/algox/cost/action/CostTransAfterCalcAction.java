/*
 * Finishes a cost-transfer run by writing the final state into the task record header. For a
 * check-only task, it moves status "2" to "4" and passes on the check result id as the next-page
 * parameter. For any other task type, it measures the elapsed seconds and counts failed
 * "pct_costreport" checks. It then derives the overall status from that count or from the entry
 * rows' sub-statuses, stores page parameters and progress 100, and saves the header once.
 */
package kd.macc.pct.algox.cost.action;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcTaskType;
import kd.macc.pct.algox.cost.record.CostTransTaskRecordEntryRow;
import kd.macc.pct.algox.cost.record.CostTransTaskRecordHeader;
import kd.macc.pct.algox.cost.record.CostTransTaskRecorder;
import kd.macc.pct.algox.utils.PctAlgoxCheckHelper;

import net.sf.json.JSONObject;

/**
 * <p>
 * 计算后的处理(只校验的后处理、计算任务的后处理)
 * </p>
 */
public class CostTransAfterCalcAction extends AbstractCostTransCalcAction {

    private static final Log logger = LogFactory.getLog(CostTransAfterCalcAction.class);

    private CostTransTaskRecorder taskRecorder;

    @Override
    protected void doExecute() {
        logger.info("CostTransAfterCalcAction.doExecute() begin");
        // Caches the recorder that updateTaskRecord reads, so it must be assigned before afterCalc
        // runs.
        this.taskRecorder = this.getResultManager().getTaskRecorder();
        // Every task type other than CostTransCalcCheck takes the full calculation path.
        if (this.getContext().getTaskType() == CostTransCalcTaskType.CostTransCalcCheck) {
            this.afterCheckOnly();
        } else {
            this.afterCalc();
        }
    }


    private void afterCheckOnly() {
        // 回写校验结果id，完成校验
        CostTransTaskRecordHeader taskRecord = this.getResultManager().getTaskRecorder().getTaskRecord();
        if (taskRecord != null) {
            // Only status "2" becomes "4". Other statuses are kept, but the check result id is
            // still written and saved.
            if ("2".equals(taskRecord.getStatus())) {
                taskRecord.setStatus("4");
                taskRecord.setDirtyFlag("Status");
            }
            JSONObject subPagePara = new JSONObject();
            subPagePara.accumulate("checkResultId", this.getContext().getInputArgs().getCheckResultId());
            taskRecord.setNextPagePara(subPagePara.toString());
            taskRecord.setDirtyFlag("NextPagePara");
            this.getResultManager().getTaskRecorder().saveHeader();
        }
    }

    private void afterCalc() {

        // 1、更新任务记录

        this.updateTaskRecord();
    }

    /**
     * 修改任务运行报告时效
     */
    private void updateTaskRecord() {
        Long time = TimeUtils.getSecondTime(this.taskRecorder.getTaskRecord().getStartTime(), new Date());
        // A run measured at 0 seconds is stored as 1. Any other value, including a negative one,
        // is kept as computed.
        if (Long.compare(0, time) == 0) {
            time = 1L;
        } //消耗时间最少置为1秒
        this.taskRecorder.getTaskRecord().setTime(time);

        // 获取成本报告校验结果，只获取成本报告校验结果(报告是否成功，其它校验交由后台管理处理)
        int failCount = PctAlgoxCheckHelper.getCheckFailCount(this.getContext().getInputArgs().getCheckResultId(), "pct_costreport");

        CostTransCalcArgs args = this.getContext().getInputArgs();

        // 子页面传参
        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostAccountId());
        pagePara.accumulate("periodId", args.getPeriodId());
        pagePara.accumulate("time", time);
        pagePara.accumulate("checkFailCount", failCount);
        pagePara.accumulate("checkResultId", getContext().getInputArgs().getCheckResultId());
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        pagePara.accumulate("currencyId", args.getCurrencyId());

        CostTransTaskRecordHeader taskRecord = this.taskRecorder.getTaskRecord();
        // Any failed report check decides the outcome before the entry rows are examined: the
        // status becomes "3" and the stored time becomes 0. The page parameters still carry the
        // measured time.
        if (failCount > 0) {
            this.taskRecorder.getTaskRecord().setTime(0L);
            taskRecord.setStatus("3");
            pagePara.accumulate("calcStatus", "3");
        } else {
            Map<Long, CostTransTaskRecordEntryRow> entryRows = taskRecord.getEntryRows();
            boolean isWarn = false;
            boolean isError = false;
            // An error outranks a warning. For example, sub-statuses {7, 3, 4} give "3", {7, 4}
            // give "5", and rows with neither value, or no rows at all, give "4".
            for (CostTransTaskRecordEntryRow row : entryRows.values()) {
                if ("3".equals(row.getSubStatus())) {
                    isError = true;
                } else if ("7".equals(row.getSubStatus())) {
                    isWarn = true;
                }
            }
            if (isError) {
                taskRecord.setStatus("3");
                pagePara.accumulate("calcStatus", "3");
            } else {
                if (isWarn) {
                    taskRecord.setStatus("5");
                    pagePara.accumulate("calcStatus", "5");
                } else {
                    taskRecord.setStatus("4");
                    pagePara.accumulate("calcStatus", "4");
                }
            }
        }
        // The header is saved once, after every field is set, and the dirty flags name exactly the
        // four fields changed on this path.
        taskRecord.setNextPagePara(pagePara.toString());
        taskRecord.setProgress(100);
        taskRecord.setDirtyFlag("Time");
        taskRecord.setDirtyFlag("NextPagePara");
        taskRecord.setDirtyFlag("Progress");
        taskRecord.setDirtyFlag("Status");
        this.taskRecorder.saveHeader();
    }

}
