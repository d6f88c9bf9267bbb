/*
 * Runs the un-confirm operation for fee allocation bills. The operation loads the fields the
 * validator and the write-back need, and registers CostCenterInAllocUnConfirmValidator. Inside the
 * operation transaction it puts each bill back into the allocated status with bill status "A",
 * clears the audit date and auditor, stamps the modifier and modify time, and saves the whole
 * batch in one call.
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * @Description: 			费用分摊单分摊反确认插件
 */
public class CostCenterInAllocUnConfirmOpPlugin extends AbstractOperationServicePlugIn {
	// 获取属性|添加字段内容
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// allocstatus and vouchernum are read by the validator; the audit, modifier and status
		// fields are written in endOperationTransaction.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("allocstatus");  	//状态
		fieldKeys.add("org");   		//组织
		fieldKeys.add("costaccount");  	//成本账簿
		fieldKeys.add("manuorg");  		//生产组织
		fieldKeys.add("period");  		//会计期间
		fieldKeys.add("billstatus");  	//单据状态
		fieldKeys.add("vouchernum");  	//凭证号
		fieldKeys.add("modifytime");  	//修改时间
		fieldKeys.add("modifier");  	//修改人
		fieldKeys.add("auditdate");  	//审核时间
		fieldKeys.add("auditor");  		//审核人
	}

	// 添加校验事件
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CostCenterInAllocUnConfirmValidator());
	}

	// 操作期间事务执行后事件。
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 分摊反确认之后，修改分摊状态为已分配，设置单据状态为暂存，清除审核日期、审核人字段内容
		Date curDate = TimeServiceHelper.now();
		// One timestamp and one user id are stamped on every bill of the batch.
		Long curUserId = RequestContext.get().getCurrUserId();
		for (DynamicObject dyn : e.getDataEntities()) {
			// Returning to the allocated status is what CostCenterInAllocConfirmValidator
			// requires, so the bill can be confirmed again.
			dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()); //分摊状态:已分配
			dyn.set("billstatus", "A");
			dyn.set("auditdate", null);
			dyn.set("auditor", null);
			dyn.set("modifytime", curDate);
			dyn.set("modifier", curUserId);
		}
		// 保存数据
		SaveServiceHelper.save(e.getDataEntities());
	}

}
