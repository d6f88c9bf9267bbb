/*
 * Checks each material allocation record before allocation runs and attaches at most one error per
 * record. It first gathers the cost account ids of all records so the current periods come from a
 * single PeriodHelper lookup. It then walks the records again through an ordered chain of checks:
 * confirmed status, direct use type, missing cost driver, and finally whether the record's period
 * is its cost account's current period.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocValidator extends AbstractValidator {
    public void validate() {
        if (!CadEmptyUtils.isEmpty(this.dataEntities)) {
            // Ids that CadEmptyUtils reports as empty are left out, so only real cost accounts
            // reach the period lookup.
            Set<Long> costAccountIdSet = new HashSet(this.dataEntities.length);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject item = dataEntity.getDataEntity();
                Long costAccountId = item.getLong("costaccount.id");
                if (!CadEmptyUtils.isEmpty(costAccountId)) {
                    costAccountIdSet.add(costAccountId);
                }
            }

            Map<Long, Long> accountCurrentPeriodMap = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountIdSet);
            // A missing or empty result becomes an empty map, so each lookup below yields null and
            // falls into the missing-period error instead of failing.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriodMap)) {
                accountCurrentPeriodMap = Collections.emptyMap();
            }

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject item = dataEntity.getDataEntity();
                // The else-if chain stops at the first failed rule, so a confirmed record that
                // also lacks a cost driver reports only the confirmation error.
                if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(item.getString("allocstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不能分配。当前记录已经确认分配结果。", "MatAllocValidator_0", "macc-pct", new Object[0]));
                } else if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不能分配。当前单据已指定成本核算对象。", "MatAllocValidator_1", "macc-pct", new Object[0]));
                } else if (item.get("costdriver") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不能分配。“分配标准”为空。", "MatAllocValidator_2", "macc-pct", new Object[0]));
                } else {
                    Long costAccountId = item.getLong("costaccount.id");
                    long periodId = item.getLong("period.id");
                    Long currentPeriodId = accountCurrentPeriodMap.get(costAccountId);
                    // A null or zero current period means the account has no usable current
                    // period. Otherwise the ids must match, so a record in period 5 against a
                    // current period of 6 gets the not-current-period error.
                    if (currentPeriodId != null && currentPeriodId != 0L) {
                        if (periodId != currentPeriodId) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("非当前期间的数据不能进行分配。", "MatAllocValidator_4", "macc-pct", new Object[0]));
                        }
                    } else {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿当前期间不存在。", "MatAllocValidator_3", "macc-pct", new Object[0]));
                    }
                }
            }

        }
    }
}
