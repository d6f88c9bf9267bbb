/*
 * Serves as the base for cost-transfer calculation actions: it holds the calculation context and
 * the result manager, which are injected through the setters, and runs each action through a final
 * execute that only calls the subclass's doExecute. Its protected helpers first update a step or
 * entry through the result manager's task recorder. They then reload the "sca_taskrecord" record
 * from cache and refresh the calculation report from it. Both setters must be called before any
 * helper runs, because the helpers dereference both fields without checks.
 */
package kd.macc.pct.algox.cost.action;

import java.math.BigDecimal;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.CostTransCalcContext;
import kd.macc.pct.algox.cost.CostTransCalcResultManager;
import kd.macc.pct.algox.utils.CalcReportHelper;

/**
 * 抽象CostTransCalcAction接口实现类, 实现了任务运行日志的记录
 *
 */
public abstract class AbstractCostTransCalcAction implements ICostTransCalcAction {

    /**
     * Supplies the input arguments that the helpers read: the task record id and the calculation
     * report id.
     */
    private CostTransCalcContext context;    //出入参

    private CostTransCalcResultManager resultManager;   //结果集管理器

    public CostTransCalcContext getContext() {
        return context;
    }

    @Override
    public void setContext(CostTransCalcContext context) {
        this.context = context;
    }

    public CostTransCalcResultManager getResultManager() {
        return resultManager;
    }

    @Override
    public void setResultManager(CostTransCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    @Override
    public final void execute() {
        // Being final, this keeps every subclass on the single doExecute entry point.
        doExecute();
    }

    protected abstract void doExecute();

    /**
     * 处理记录为null的情况
     *
     * @param data
     * @return
     */
    protected BigDecimal getBigDecimal(Object data) {
        // Null maps to ZERO. Any non-null value that is not a BigDecimal throws ClassCastException
        // here.
        return data == null ? BigDecimal.ZERO : (BigDecimal) data;
    }

    /**
     * 获取执行schema的key
     *
     * @param methodName
     * @return
     */
    protected String getAlgoKey(String methodName) {
        // Joins the names with no separator, so methodName "query" on CostTransAfterCalcAction
        // gives "kd.macc.pct.algox.cost.action.CostTransAfterCalcActionquery".
        return this.getClass().getName() + methodName;
    }


    /**
     * 修改任务报告的任务步骤的堆栈信息s
     *
     * @param taskConfigDetailId 任务步骤配置的detailId
     * @param status             任务步骤配置的状态
     */
    protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status) {
        // All helpers are synchronized on this instance, so each recorder update and its report
        // refresh run as one unit per caller.
        resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status);

        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache(
                context.getInputArgs().getTaskRecordId(), "sca_taskrecord");
        if (taskRecord != null) {
            // This overload refreshes the report only when the calculation report id is non-empty,
            // while the seq overloads below only require that the record was found.
            if (!CadEmptyUtils.isEmpty(context.getInputArgs().getCalcReportId())) {
                CalcReportHelper.updateCostTransCalcReport(context.getInputArgs().getCalcReportId(), taskRecord);
            }
        }
    }

    protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
        // Delegates with a null detail.
        upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
    }

    protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
        resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, seq, detail);

        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache(
                context.getInputArgs().getTaskRecordId(), "sca_taskrecord");
        if (taskRecord != null) {
            CalcReportHelper.updateCostTransCalcReport(context.getInputArgs().getCalcReportId(), taskRecord);
        }
    }


    protected synchronized Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status, String bigtext) {
        // The recorder's tuple is returned unchanged after the report refresh.
        Tuple2<Integer, Long> tuple = resultManager.getTaskRecorder().saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext);

        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache(
                context.getInputArgs().getTaskRecordId(), "sca_taskrecord");
        if (taskRecord != null) {
            CalcReportHelper.updateCostTransCalcReport(context.getInputArgs().getCalcReportId(), taskRecord);
        }
        return tuple;
    }

}
