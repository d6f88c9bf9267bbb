/*
 * Returns the voucher step in confirm status without doing any work of its own, with a link to the
 * allocation bill list filtered by the context org and cost account.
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
 * 成本中心间费用分配单凭证任务：返回待确认状态，
 * 执行结果超链接跳转至成本中心间费用分配单列表页面，列表展示当前核算组织、成本核算体系为过滤条件的分配单
 **/
public class CostCenterAllocVoucherTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        // Status is set to the confirm value rather than success, and no remark is set.
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public  List<SettleJumpPage> getSourcePageParam(){
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本中心间费用分配单", "CostCenterAllocVoucherTask_0", "macc-pct", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("pct_costcenteralloc");
        // Capacity 10 is only an initial size. Three entries are put, and period is not among
        // them.
        Map<String,Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
