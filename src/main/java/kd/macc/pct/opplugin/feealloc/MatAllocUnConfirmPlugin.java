/*
 * Fields listed in onPreparePropertys are loaded before MatAllocUnConfirmValidator checks the
 * bills. These include billno and vouchernum, which that validator reads. The transaction step
 * then rewrites the audit and status fields on every bill it receives and writes them back with
 * one save call.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 材料费用分配反确认操作插件。
 * <p>
 * 当用户执行反确认操作时，将单据分配状态重置为“已分配”、审核日期和审核人清空、单据状态恢复为“已保存”。
 * </p>
 */
public class MatAllocUnConfirmPlugin extends AbstractOperationServicePlugIn {

    /** 单据状态：已保存 */
    private static final String BILL_STATUS_SAVED = "A";

    /**
     * 准备操作字段。
     *
     * @param e 字段集合参数事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // billno and vouchernum are used by MatAllocUnConfirmValidator for its messages and its
        // voucher check. This plugin's own code does not read them.
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("allocstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditor");
        fieldKeys.add("vouchernum");
    }

    /**
     * 添加操作校验器。
     *
     * @param e 操作校验参数事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MatAllocUnConfirmValidator());
    }

    /**
     * 开启一个新的事务后执行反确认逻辑。
     *
     * @param e 开启事务执行操作事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // An empty batch skips the save entirely.
        if (entities == null || entities.length == 0) {
            return;
        }

        for (DynamicObject dynamicObject : entities) {
            dynamicObject.set("auditdate", null);
            dynamicObject.set("auditor", null);
            dynamicObject.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            dynamicObject.set("billstatus", BILL_STATUS_SAVED);
        }
        // Saves all changed bills together in a single call within the operation's transaction.
        SaveServiceHelper.save(entities);
    }
}
