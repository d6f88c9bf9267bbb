/*
 * Checks that each header total on a bill equals the sum of its matching entry column, using the
 * header-to-entry field pairs in CostInitEditPlugin.AMOUNT_FIELD. validate walks every bill and
 * every pair and sums the entry column through getEntryAmount. For each total that differs, it
 * adds a message naming the bill number.
 */
package kd.macc.pct.opplugin.init.validate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.pct.formplugin.init.CostInitEditPlugin;

public class TotalAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            String billNo = dataObject.getString("billno");
            DynamicObjectCollection entryDos = dataObject.getDynamicObjectCollection("entryentity");

            // Each map entry pairs a header field (key) with the entry field (value) whose column
            // sum it must match.
            for (Map.Entry<String, String> entry : CostInitEditPlugin.AMOUNT_FIELD.entrySet()) {
                BigDecimal billAmount = dataObject.getBigDecimal(entry.getKey());
                BigDecimal entryAmount = getEntryAmount(entryDos, entry.getValue());
                // compareTo ignores scale, so a header of 10.00 matches an entry sum of 10.0,
                // where equals would report a difference.
                if (billAmount.compareTo(entryAmount) != 0) {
                    String msg = null;
                    switch (entry.getKey()) {
                        case "totaluncarryamount":
                            msg = String.format(ResManager.loadKDString("单据“%s”未结转金额不等于成本信息未结转金额之和。", "TotalAmountValidator_0", "", new Object[0]), billNo);
                            break;
                        case "totaluncarryprojectamount":
                            msg = String.format(ResManager.loadKDString("单据“%s”未结转项目货币金额不等于成本信息未结转项目货币金额之和。", "TotalAmountValidator_3", "", new Object[0]), billNo);
                            break;
                        case "totalcarryamount":
                            msg = String.format(ResManager.loadKDString("单据“%s”结转累计金额不等于成本信息结转累计金额之和。", "TotalAmountValidator_2", "", new Object[0]), billNo);
                            break;
                        case "totalcarryprojectamoun":
                            msg = String.format(ResManager.loadKDString("单据“%s”结转累计项目货币金额不等于成本信息结转累计项目货币金额之和。", "TotalAmountValidator_1", "", new Object[0]), billNo);
                            break;
                        // For a key outside these cases, continue moves on to the next map entry,
                        // so no message is added even though the amounts differ.
                        default:
                            continue;
                    }
                    addErrorMessage(dataEntity, msg);
                }
            }
        }

    }

    /**
     * Adds the field over every entry row, starting from zero, so an empty collection sums to
     * zero; it is static and needs no validator state.
     */
    public static BigDecimal getEntryAmount(DynamicObjectCollection entryDos, String field) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject entryDo : entryDos) {
            totalAmount = totalAmount.add(entryDo.getBigDecimal(field));
        }
        return totalAmount;
    }
}
