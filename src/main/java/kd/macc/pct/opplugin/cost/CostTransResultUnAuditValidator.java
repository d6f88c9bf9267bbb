/*
 * Blocks unaudit in two passes. The first flags every bill with a non-blank voucher number while
 * collecting cost accounts. The second fetches current periods for those accounts and flags bills
 * whose period id lies before the current one. A bill can receive both messages, since the passes
 * are independent.
 */
package kd.macc.pct.opplugin.cost;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostTransResultUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(bill, "costaccount"));
            String vouchernum = bill.getString("vouchernum");
            // A whitespace-only voucher number counts as blank and does not block.
            if (vouchernum != null && !vouchernum.trim().isEmpty()) {
                String msg = String.format(
                        ResManager.loadKDString("单据%s已生成凭证，不能反审核。", "CostTransResultUnAuditValidator_0", "macc-pct", new Object[0]),
                        bill.getString("billno")
                );
                this.addErrorMessage(dataEntity, msg);
            }
        }
        Map<Long, Long> costAccountPeriodMap = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
        String failMsg = ResManager.loadKDString("单据%s为成本账簿历史期间的数据，不能反审核。", "CostTransResultUnAuditValidator_1", "macc-pct", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // An empty map fails every bill with the lookup-failure message and skips the period
            // test.
            if (CadEmptyUtils.isEmpty(costAccountPeriodMap)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("获取成本账簿当前期间失败。", "CostTransResultUnAuditValidator_2", "macc-pct", new Object[0]));
                continue;
            }
            DynamicObject bill = dataEntity.getDataEntity();
            Long costAccount = CostCenterAllocHelper.getLongValue(bill, "costaccount");
            Long billPeriodId = CostCenterAllocHelper.getLongValue(bill, "period");
            Long currPeriodId = costAccountPeriodMap.get(costAccount);
            // Unlike the save check, only an earlier period fails. With bill period 10 and current
            // 12 the bill is rejected, while equal or larger ids pass. A bill also passes when
            // either id is null.
            if (billPeriodId != null && currPeriodId != null && billPeriodId < currPeriodId) {
                this.addErrorMessage(dataEntity, String.format(failMsg, bill.getString("billno")));
            }
        }
    }
}
