/*
 * Guards voucher deletion for cost transfer result bills: it is allowed only when the bill's
 * period equals its cost account's current period. Cost accounts are collected first, so
 * PeriodHelper is called once for the whole batch. The returned map from account to current period
 * is then consulted per bill.
 */
package kd.macc.pct.opplugin.cost;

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

public class CostTransResultVoucherDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(bill, "costaccount"));
        }
        Map<Long, Long> costAccountPeriodMap = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
        String notCurrentPeriodMsg = ResManager.loadKDString("单据%s非成本账簿当前期间，不能删除凭证。", "CostTransResultVoucherDeleteValidator_0", "macc-pct", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // If no current period came back, each bill gets the failure message and no period
            // comparison is made.
            if (CadEmptyUtils.isEmpty(costAccountPeriodMap)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("获取成本账簿当前期间失败。", "CostTransResultVoucherDeleteValidator_1", "macc-pct", new Object[0]));
                continue;
            }
            DynamicObject bill = dataEntity.getDataEntity();
            Long period = CostCenterAllocHelper.getLongValue(bill, "period");
            Long costAccount = CostCenterAllocHelper.getLongValue(bill, "costaccount");
            // An exact match is required. A bill from an earlier or later period is rejected, as
            // is a bill with a period whose account has no map entry.
            if (!Objects.equals(period, costAccountPeriodMap.get(costAccount))) {
                this.addErrorMessage(dataEntity, String.format(notCurrentPeriodMsg, bill.getString("billno")));
            }
        }
    }
}
