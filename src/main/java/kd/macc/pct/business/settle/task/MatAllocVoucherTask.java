/*
 * Settlement step that does no processing: every call returns the confirm status and a single jump
 * page to the pct_matalloc bill list, filtered by the context's org and cost account.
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
 * 物料费用归集-分配凭证
 * <p>
 * 返回待确认状态，并提供物料费用归集单列表的跳转。
 */
public class MatAllocVoucherTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        // The status is fixed and no data is read, so the outcome never depends on the bills in
        // the period.
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("物料费用归集单", "MatAllocVoucherTask_0", "macc-pct"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("pct_matalloc");

        // The keys org, costaccount and source match the list page built by MatAllocConfirmTask;
        // no period is passed, so the list is not narrowed to it.
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);

        return Collections.singletonList(page);
    }
}
