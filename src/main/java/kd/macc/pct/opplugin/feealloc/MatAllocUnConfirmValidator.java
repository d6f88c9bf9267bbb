/*
 * Checks bills before their confirmation is reversed. The allocation status must be confirmed, no
 * voucher number may be present, and the bill's period must equal its cost account's current
 * period. The first pass records status and voucher errors and gathers cost account ids, and one
 * current-period lookup then serves the second pass. Every message names the bill by its bill
 * number, and one bill can collect several messages.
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

/**
 * 材料费用分配反确认操作校验器。
 * <p>
 * 本校验器在反确认操作执行前校验待反确认单据是否满足继续执行的前置条件。
 * <ul>
 *   <li>校验单据分配状态必须为"已确认"，否则不允许反确认</li>
 *   <li>校验单据所属期间必须为与成本账簿一致的当前期间</li>
 *   <li>校验单据未生成凭证，已生成凭证不允许反确认</li>
 * </ul>
 * @see AbstractValidator
 */
public class MatAllocUnConfirmValidator extends AbstractValidator {

    /**
     * 服务端算法校验。
     * <p>
     * 遍历所有待反确认单据，依次校验分配状态为"已确认"、所属期间为当前期间、未生成凭证。
     * 任一校验不通过则返回错误消息，阻止反确认操作。
     * </p>
     */
    public void validate() {
        // Returns early when there are no bills.
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }

        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // The cost account ids gathered here feed one current-period lookup for all bills.
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
            String allocStatus = dynamicObject.getString("allocstatus");
            if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("单据“%s”非确认状态，不能反确认。",
                                "MatAllocUnConfirmValidator_0", "macc-pct"),
                                dynamicObject.getString("billno")));
            }
            // 已生成凭证单据不允许反确认
            String voucher = dynamicObject.getString("vouchernum");
            // A voucher number made only of spaces counts as none, so that bill is not blocked by
            // this check.
            if (voucher != null && !voucher.trim().isEmpty()) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("单据“%s”已生成凭证，不能反确认。",
                                "MatAllocUnConfirmValidator_1", "macc-pct"),
                                dynamicObject.getString("billno")));
            }
        }

        // 只允许当前期间进行反确认
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // If the lookup returns nothing, each bill gets the lookup-failure message instead of
            // a period comparison.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("获取成本账簿当前期间失败。",
                                "MatAllocUnConfirmValidator_2", "macc-pct"));
            } else {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                // 非成本账簿当前期间数据不允许反确认
                Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
                Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
                // A cost account absent from the map gives null, so the bill fails unless its
                // period is also null. For example, period 300 against current 300 passes, and
                // against 301 fails.
                if (!Objects.equals(period, accountCurrentPeriod.get(costAccount))) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能反确认。",
                                    "MatAllocUnConfirmValidator_3", "macc-pct"),
                                    dynamicObject.getString("billno")));
                }
            }
        }
    }
}
