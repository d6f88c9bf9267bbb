/*
 * Rejects bills whose cost account is missing or is in the set that
 * PctCostAccountHelper.getInitedCostAccount returns for "pct", adding one error to each such bill.
 * The bills are read in two passes so the helper is called once for the whole batch rather than
 * once per bill.
 */
package kd.macc.pct.opplugin.init.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.PctCostAccountHelper;

public class CostAccountInitEndValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A set, so bills that share one account send its id to the lookup only once.
        Set<Long> costAccountIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataBill = extendedDataEntity.getDataEntity();
            DynamicObject costAccount = dataBill.getDynamicObject("costaccount");
            if (costAccount != null && !CadEmptyUtils.isEmpty(Long.valueOf(costAccount.getLong("id")))) {
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }
        // This single bulk lookup is made before any error is added; the second pass only tests
        // membership in its result.
        Set<Long> initUnCarryEndCostAccountIdSet = PctCostAccountHelper.getInitedCostAccount(costAccountIdSet, "pct");
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataBill = extendedDataEntity.getDataEntity();
            DynamicObject costAccount = dataBill.getDynamicObject("costaccount");
            // Same presence test as the first pass, so every id checked here was part of the
            // lookup; bills that fail it get the fill-in-the-account error instead.
            if (costAccount != null && !CadEmptyUtils.isEmpty(Long.valueOf(costAccount.getLong("id")))) {
                Long costAccountId = costAccount.getLong("id");

                if (initUnCarryEndCostAccountIdSet.contains(costAccountId)) {
                    // The operation name fills the %s, so the message names the action being
                    // refused.
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("%s失败，成本账簿已结束初始化。", "CostAccountInitEndValidator_1", "", new Object[0]),
                            this.getOperationName()));
                }
            } else {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先填写“成本账簿”。", "CostAccountInitEndValidator_0", "", new Object[0]));
            }
        }
    }
}
