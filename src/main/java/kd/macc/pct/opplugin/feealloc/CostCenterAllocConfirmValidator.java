/*
 * Blocks confirmation of bills outside the cost account's current period or not in allocated
 * status. Each bill first goes through validateCommon, which handles the period. Only a bill that
 * passes it has its status checked, so a bill gets at most one error message. The current period
 * of each cost account is cached in accCurPeriodMap for the life of the validator, so the period
 * lookup runs once per account rather than once per bill.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心间费用分配/最终分配【确认】操作校验器
 **/
public class CostCenterAllocConfirmValidator extends AbstractValidator {

    /**
     * The key is the cost account id. For example, 50 bills spread over 2 accounts cause only 2
     * calls to PeriodHelper.
     */
    private final Map<Long, Long> accCurPeriodMap = new HashMap<>();//成本账簿对应的当前期间缓存

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity dataEntity : datas) {
            // A failed common check has already added its message, so skipping here stops a second
            // error on the same bill.
            if (!validateCommon(dataEntity)) {
                continue;
            }

            // Only a bill in allocated status can be confirmed, so a bill that is already
            // confirmed cannot be confirmed again.
            if(!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(dataEntity.getDataEntity().getString("allocstatus"))){
                String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。", "CostCenterAllocConfirmValidator_0", "macc-pct");
                addErrorMessage(dataEntity, tips);
            }

        }


    }

    /**
     * 公共业务校验
     */
    private boolean validateCommon(ExtendedDataEntity dataEntity) {

        Long costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
        // The lookup result is cached even when it is empty, so each bill of an account with no
        // current period gets the error without the query running again.
        if (!accCurPeriodMap.containsKey(costaccountId)) {
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
            accCurPeriodMap.put(costaccountId, currentPeriod);
        }
        Long curPeriodId = accCurPeriodMap.get(costaccountId);
        if (CadEmptyUtils.isEmpty(curPeriodId)) {
            String tips = ResManager.loadKDString("成本账簿未设置当前期间，不允许操作。", "CostCenterAllocConfirmValidator_3", "macc-pct");
            addErrorMessage(dataEntity, tips);
            return false;
        }
        // The bill's period must equal the cached current period. For example, with current period
        // 1001, a bill in period 1000 gets the error and false is returned.
        if (!curPeriodId.equals(dataEntity.getDataEntity().getLong("period.id"))) {
            String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "CostCenterAllocConfirmValidator_1", "macc-pct");
            addErrorMessage(dataEntity, tips);
            return false;
        }
        return true;
    }

}
