/*
 * Blocks voucher deletion for material allocation bills that are not in their cost account's
 * current period. Cost account ids from all bills feed one PeriodHelper lookup. A second pass
 * compares each bill's period with the current period of its account and attaches an error naming
 * the bill number.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocVoucherDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (CadEmptyUtils.isEmpty(this.dataEntities)) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
        }
        // 成本账簿当前期间
        Map<Long, Long> accountCurrentPeriod =  PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
        // The message template is loaded once and filled with each bill number through
        // String.format.
        String info = ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能删除凭证。", "MatAllocVoucherDeleteValidator_0", "macc-pct", new Object[0]);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // When the lookup returns nothing, every bill gets the lookup-failure error and skips
            // the period comparison.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("获取成本账簿当前期间失败。", "MatAllocVoucherDeleteValidator_1", "macc-pct", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
            Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
            // Objects.equals treats a missing current period as a mismatch, so a bill in period
            // 101 whose account has no entry, or has 102, is rejected.
            if (!Objects.equals(period, accountCurrentPeriod.get(costAccount))) {
                this.addErrorMessage(dataEntity, String.format(info, dynamicObject.getString("billno")));
            }
        }
    }
}
