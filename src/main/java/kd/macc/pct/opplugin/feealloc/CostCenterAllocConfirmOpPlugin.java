/*
 * Confirms allocation bills. It loads the status, organisation, account, period, voucher and audit
 * fields, and registers the confirm validator so that rejected bills are filtered out. Inside the
 * operation transaction it marks each remaining bill as confirmed, stamps the auditor and
 * modifier, and saves all of them in one batch.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 成本中心间费用分配/最终分配【确认】操作插件
 */
public class CostCenterAllocConfirmOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * The validator reads allocstatus, costaccount and period, and endOperationTransaction writes
     * the status, audit and modify fields, so these keys must stay in this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocstatus");//分配状态
        fieldKeys.add("org");//组织
        fieldKeys.add("costaccount");//成本账簿
        fieldKeys.add("manuorg");//生产组织
        fieldKeys.add("period");//期间
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("vouchernum");//凭证号
        fieldKeys.add("auditdate");//审核日期
        fieldKeys.add("auditor");//审核人
        fieldKeys.add("modifytime");//修改时间
        fieldKeys.add("modifier");//修改人
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CostCenterAllocConfirmValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The time and user are read once before the loop, so every bill in the batch gets the
        // same audit and modify values.
        Date curDate = new Date();
        Long curUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            // allocstatus confirm goes with billstatus "C"; the unconfirm plugin sets them back to
            // alloc and "A".
            dyn.set("billstatus", "C");
            dyn.set("auditdate", curDate);
            dyn.set("auditor", curUserId);
            dyn.set("modifytime", curDate);
            dyn.set("modifier", curUserId);
        }
        // All bills are saved in one call after each one has been changed.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
