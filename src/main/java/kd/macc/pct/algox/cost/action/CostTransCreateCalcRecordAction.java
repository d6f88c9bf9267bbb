/*
 * Makes sure the cost transfer run has a task record: the task recorder loads or creates one from
 * the context, and its id is written back to the input arguments so later steps use the same
 * record, while a null result leaves the passed-in id unchanged.
 */
package kd.macc.pct.algox.cost.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.cost.record.CostTransTaskRecordHeader;

/**
 * 创建或读取项目成本结转任务记录
 */
public class CostTransCreateCalcRecordAction extends AbstractCostTransCalcAction {
    private static final Log logger = LogFactory.getLog(CostTransCreateCalcRecordAction.class);
    
    @Override
    protected void doExecute() {
        logger.info(String.format("项目成本结转创建任务记录：开始，传入taskRecordId: %s", 
                getContext().getInputArgs().getTaskRecordId()));
        CostTransTaskRecordHeader taskRecord = getResultManager().getTaskRecorder().loadOrCreateTaskRecord(getContext());
        if (taskRecord != null) {
            getContext().getInputArgs().setTaskRecordId(taskRecord.getId());
            logger.info(String.format("项目成本结转创建任务记录：结束。 taskRecordId: %s",
                    taskRecord.getId()));
        }
    }
}
