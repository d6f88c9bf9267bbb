/*
 * A settlement step that does no processing: doExecute returns a result with the confirm status
 * from CalcSettleEnum and one jump page to the pct_costcenterinalloc bill list. getSourcePageParam
 * builds that page from the context's org and cost account.
 */
package kd.macc.pct.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 结算流程-成本中心内费用分配凭证
 */
public class CostCenterInAllocVoucherTask extends AbstractSettleTask {

    /**
     * Reads and writes no bills; the outcome is the fixed status and the page list.
     */
    public CalcSettleResult doExecute() {
        CalcSettleResult calcSettleResult = new CalcSettleResult();
        calcSettleResult.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        List<SettleJumpPage> sourcePageParam = getSourcePageParam();
        calcSettleResult.getJumpPages().addAll(sourcePageParam);
        return calcSettleResult;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("成本中心内费用分配单", "CostCenterInAllocVoucherTask_0", "macc-pct"));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        jumpPage.setSourcepage("pct_costcenterinalloc");
        // Uses the same parameters as the allocation task's jump page, so both steps open the list
        // with the same filter.
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        param.put("source", "HyperLink");
        jumpPage.setParam(param);
        return Collections.singletonList(jumpPage);
    }
}
