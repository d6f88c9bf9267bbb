/*
 * Rejects voucher generation for material allocation bills that are unconfirmed or outside their
 * cost account's current period. The first pass checks confirmation status and gathers cost
 * account ids. One PeriodHelper lookup then serves the second pass, which compares each bill's
 * period with its account's current period. Because the passes are separate, one bill can receive
 * both errors.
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
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocVoucherValidator extends AbstractValidator {
    public void validate() {
        if (!CadEmptyUtils.isEmpty(this.dataEntities)) {
            Set<Long> costAccountSet = new HashSet(this.dataEntities.length);
            String unconfirmedInfo = ResManager.loadKDString("单据“%s”未确认，不能生成凭证。", "MatAllocVoucherValidator_0", "macc-pct", new Object[0]);

            // Collecting ids in the same pass as the status check lets the period lookup run once
            // for all bills.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
                if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynamicObject.getString("allocstatus"))) {
                    this.addErrorMessage(dataEntity, String.format(unconfirmedInfo, dynamicObject.getString("billno")));
                }
            }

            Map<Long, Long> accountCurrentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
            String notCurrentPeriodInfo = ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能生成凭证。", "MatAllocVoucherValidator_1", "macc-pct", new Object[0]);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // An empty lookup result marks every bill with the lookup-failure error rather
                // than comparing periods.
                if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("获取成本账簿当前期间失败。", "MatAllocVoucherValidator_2", "macc-pct", new Object[0]));
                } else {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
                    Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
                    // A missing entry in the map compares as unequal, so bills whose account has
                    // no current period are rejected too.
                    if (!Objects.equals(period, accountCurrentPeriod.get(costAccount))) {
                        this.addErrorMessage(dataEntity, String.format(notCurrentPeriodInfo, dynamicObject.getString("billno")));
                    }
                }
            }

        }
    }
}
