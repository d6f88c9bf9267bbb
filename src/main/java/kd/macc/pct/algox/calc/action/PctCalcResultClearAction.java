/*
 * Clears the current period's project fee carry-over results before a new calculation, but only
 * when the calc flag is set. The orgs are taken from the cost objects in the transfer relation
 * result, and every pct_feetransresult record of those orgs whose end period equals the current
 * period is deleted. The clear step is marked in the task record before and after the delete, and
 * the task record is then updated. Finally, the stored task record is passed on to refresh the
 * calculation report.
 */
package kd.macc.pct.algox.calc.action;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.pct.algox.calc.CostObjectInfo;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctTaskRecorder;
import kd.macc.pct.algox.task.TaskConfigConstant;
import kd.macc.pct.algox.utils.CalcReportHelper;
import kd.macc.pct.algox.utils.PctAlgoxEmptyOrZeroUtils;

/**
 * 清理之前计算结果
 * 根据参与计算的组织以及期间清理项目费用结转结果
 */
public class PctCalcResultClearAction extends AbstractPctCalcAction{
    private static final Log logger = LogFactory.getLog(PctCalcResultClearAction.class);

    private static final String ALGOKEY_PRE="ActCalc-";
    @Override
    protected void doExecute() {
        if (!getContext().getInputArgs().getCalc()) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, ResManager.loadKDString("PctCalcAction 实际成本计算：退出，isCalc = false", "PctCalcResultClearAction_0", "macc-pct"));
            return;
        }
        PctTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        PctCostCalcArgs args = getContext().getInputArgs();

        // 删除已经生成的项目费用结转结果
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_CLEAR, "2");
        long start = System.currentTimeMillis();
        clearExpiredPreviousCalcResult(args);
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【标识上期计算结果单】耗时：%s", "PctCalcResultClearAction_1", "macc-pct"), System.currentTimeMillis() - start));
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_CLEAR, "4");

        taskRecorder.upateTaskRecord(10, null);

        syncCalcReport();
    }

    /**
     * 删除之前参与计算的组织在本期计算的项目费用结转结果
     * @param args
     */
    private void clearExpiredPreviousCalcResult(PctCostCalcArgs args) {
        // Without a current period nothing is deleted.
        if(PctAlgoxEmptyOrZeroUtils.isEmpty(args.getPeriodId())){
            return;
        }
        Map<Long, CostObjectInfo> costObjectInfoMap = getContext().getTransferRelationResult()
                .getCostObjectInfoMap();
        if(costObjectInfoMap==null || costObjectInfoMap.isEmpty()){
            return;
        }
        // 收集参与计算的组织
        Set<Long> allOrgIds = new HashSet<>();
        for (CostObjectInfo info : costObjectInfoMap.values()) {
            // Cost objects with no org or org 0 add no org to the delete filter.
            if (info.getOrgId() != null && info.getOrgId() != 0L) {
                allOrgIds.add(info.getOrgId());
            }
        }
        // With no usable org, the delete is skipped instead of sending an "in" filter over an
        // empty set.
        if (allOrgIds.isEmpty()) return;
        QFilter filter = new QFilter("org", "in", allOrgIds);
        // Only results ending in the current period are removed. Results of earlier periods stay,
        // so they can still mark where the next calculation range starts.
        filter.and("endperiod", "=", args.getPeriodId());
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("删除历史计算结果单，参与计算组织数=%1$s，期间=%2$s", "PctCalcResultClearAction_2", "macc-pct"), allOrgIds.size(), args.getPeriodId()));

        DeleteServiceHelper.delete("pct_feetransresult", new QFilter[]{filter});
    }

    /**
     * Joins the ids with commas by prefixing each with one and dropping the first character, so
     * [3, 7] builds ",3,7" and returns "3,7". Null or empty input returns "0".
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for(Long costcenter : ids){
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * 同步计算报告
     */
    private void syncCalcReport() {
        // Both ids are needed. If either is missing, the report is not touched, and it is also
        // left alone when no sca_taskrecord is found for the id.
        Long taskRecordId = this.getContext().getInputArgs().getTaskRecordId();
        Long calcReportId = this.getContext().getInputArgs().getCalcReportId();
        if (taskRecordId == null || calcReportId == null) {
            return;
        }
        DynamicObject taskRecord = BusinessDataServiceHelper
                .loadSingle(taskRecordId, "sca_taskrecord");
        if (taskRecord != null) {
            CalcReportHelper.updateCalcRreport(calcReportId, taskRecord);
        }

    }

}
