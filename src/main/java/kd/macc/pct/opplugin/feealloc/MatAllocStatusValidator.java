/*
 * Rejects bills whose allocation status is confirmed, and bills that are not in their cost
 * account's current period, adding a message to each failing bill. One pass checks the status and
 * gathers cost account ids. A single lookup then fetches the current period for each account, and
 * a second pass compares each bill's period with it.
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

public class MatAllocStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 是否有确认状态的数据
        Set<Long> costAccountIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynamicObject.getString("allocstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不能删除分配状态为“已确认”的数据。",
                        "MatAllocStatusValidator_0", "macc-pct"));
            }
            // Ids are gathered for all bills, confirmed or not, so the period check below still
            // runs for every bill.
            costAccountIdSet.add(dynamicObject.getLong("costaccount.id"));
        }
        // 是否为当前期间
        if(CadEmptyUtils.isEmpty(costAccountIdSet)){
            return;
        }
        // 获取当前每个成本账簿的当前期间
        Map<Long, Long> accountCurrentPeriodMap = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountIdSet);
        if(CadEmptyUtils.isEmpty(accountCurrentPeriodMap)){
            // A null or empty lookup result becomes an empty map, so every bill then gets the
            // missing-period message rather than failing on a null map.
            accountCurrentPeriodMap = Collections.emptyMap();
        }
        // 判断是否为成本账簿当前期间
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long costAccountId = dynamicObject.getLong("costaccount.id"); // 成本账簿
            long periodId = dynamicObject.getLong("period.id");     // 期间
            Long currentPeriodId = accountCurrentPeriodMap.get(costAccountId);
            // A current period id of 0 is treated the same as no current period.
            if(currentPeriodId == null || currentPeriodId.longValue()==0l) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿当前期间不存在。",
                        "MatAllocStatusValidator_1", "macc-pct"));
            }else {
                // The ids are compared as primitives. For example, bill period 301 against current
                // 300 adds the non-current-period message.
                if (periodId != currentPeriodId.longValue()){
                    addErrorMessage(dataEntity, ResManager.loadKDString("不能删除非当前期间的数据。",
                            "MatAllocStatusValidator_2", "macc-pct"));
                }
            }
        }
    }
}
