/*
 * Runs the inherited content-difference check for the PCT_MATALLOC bill only. Outside the
 * pct_closeaccount task, it skips the check when PctTransferCheckHelper reports project expense or
 * project cost transfer data for the period.
 */
package kd.macc.pct.common.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.check.BaseContentDiffCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.pct.common.utils.PctTransferCheckHelper;

public class MatAllocDiffCheckAction extends BaseContentDiffCheckAction {

    private static final Log logger = LogFactory.getLog(MatAllocDiffCheckAction.class);

    @Override
    protected void doCheck() {
        // 非结账任务且当期已存在结转数据时跳过校验
        CalcCheckContext context = this.getContext();
        if (!"pct_closeaccount".equals(context.getTaskType()) && (PctTransferCheckHelper.hasExpenseTransferred(context)
                || PctTransferCheckHelper.hasCostTransferred(context))) {
            logger.info("当前期间已存在项目费用结转或项目成本结转数据，跳过物料费用归集与源单对数检查。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
            return;
        }
        // This line is reached only for the close-account task, or when neither kind of transfer
        // data exists. The base class then compares the bills listed by getCheckBills.
        super.doCheck();
    }

    @Override
    protected String[] getCheckBills() {
        return new String[]{"PCT_MATALLOC"};
    }

}
