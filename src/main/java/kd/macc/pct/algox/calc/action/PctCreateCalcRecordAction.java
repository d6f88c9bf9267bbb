/*
 * Loads or creates the task record for this calculation through the task recorder and writes its
 * id back into the input arguments, so later steps that read getTaskRecordId see it.
 */
package kd.macc.pct.algox.calc.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.calc.PctTaskRecordHeader;

/**
 * <h1>项目费用结转计算：创建项目费用结转任务记录</h1>
 */
public class PctCreateCalcRecordAction extends AbstractPctCalcAction{

    private static final Log logger = LogFactory.getLog(PctCreateCalcRecordAction.class);

    @Override
    protected void doExecute() {
        logger.info(String.format("项目费用结转计算创建任务记录：开始，传入taskRecordId: %s", this.getContext().getInputArgs().getTaskRecordId()));

        PctTaskRecordHeader taskRecord = this.getResultManager().getTaskRecorder().loadOrCreateTaskRecord(this.getContext());
        // When the recorder returns null, the task record id in the input arguments is left
        // unchanged.
        if (taskRecord != null){
            this.getContext().getInputArgs().setTaskRecordId(taskRecord.getId());
            logger.info(String.format("项目费用结转计算创建任务记录：结束。 taskRecordId: %s", taskRecord.getId()));
        }
    }

}
