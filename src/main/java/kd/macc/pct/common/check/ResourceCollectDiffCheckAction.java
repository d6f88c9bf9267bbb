/*
 * Runs the inherited content-difference check for resource bills. It returns early without
 * checking when the task is not a close-account task and the period already has project expense or
 * project cost transfer data.
 */
package kd.macc.pct.common.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.check.BaseContentDiffCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.pct.common.utils.PctTransferCheckHelper;

public class ResourceCollectDiffCheckAction extends BaseContentDiffCheckAction {
    private static final Log logger = LogFactory.getLog(ResourceCollectDiffCheckAction.class);


    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // For "pct_closeaccount" the first test is false, so the && short-circuits, the transfer
        // helpers are not called and the check always runs.
        if (!"pct_closeaccount".equals(context.getTaskType()) && (
                PctTransferCheckHelper.hasExpenseTransferred(context)
                        || PctTransferCheckHelper.hasCostTransferred(context))) {
            logger.info("当前期间已存在项目费用结转或项目成本结转数据，跳过资源耗用量归集与源单对账检查。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
            return;
        }

        super.doCheck();
    }

    @Override
    protected String[] getCheckBills() {
        // PCT_RESOURCE is the only bill type handed to the inherited check.
        return new String[]{"PCT_RESOURCE"};
    }
}
