/*
 * Checks each bill before un-confirm: it must be in the confirmed status and must carry no voucher
 * number. Each failure adds its own message, so one bill can get both.
 */
package kd.macc.pct.opplugin.feealloc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * @Description: 			费用分摊单分摊反确认校验类
 */
public class CostCenterInAllocUnConfirmValidator extends AbstractValidator {
	// 校验状态
	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		for (ExtendedDataEntity dataEntity : datas) {
			DynamicObject data = dataEntity.getDataEntity();
			// 确认状态
			if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(data.getString("allocstatus"))) {
				String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。",
						"CostCenterInAllocUnConfirmValidator_0",	"macc-pct", new Object[0]);
				this.addErrorMessage(dataEntity, tips);
			}
			// 已生成凭证
			String vouchernum = data.getString("vouchernum");
			// A voucher number that is null, empty or a single space counts as no voucher; any
			// other value blocks the un-confirm.
			if (StringUtils.isNotEmpty(vouchernum) && !" ".equals(vouchernum)) {
				String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。",
						"CostCenterInAllocUnConfirmValidator_1",	"macc-pct", new Object[0]);
				this.addErrorMessage(dataEntity, tips);
			}
		}

	}
}
