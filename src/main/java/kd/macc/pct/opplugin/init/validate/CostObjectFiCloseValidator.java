/*
 * Refuses bills whose cost object is financially closed when any entry row carries an uncarried
 * amount, adding at most one error per bill.
 */
package kd.macc.pct.opplugin.init.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectFiCloseValidator extends AbstractValidator {
    public void validate() {
        // The dotted path reads the ficlose flag through the costobject reference on the bill.
        String costObjectFiCloseField = "costobject".concat(".ficlose");
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataBill = extendedDataEntity.getDataEntity();

            if (dataBill.getBoolean(costObjectFiCloseField)) {
                DynamicObjectCollection entryDyCollection = dataBill.getDynamicObjectCollection("entryentity");
                for (int entryRowIndex = 0; entryRowIndex < entryDyCollection.size(); entryRowIndex++) {
                    DynamicObject entryDy = entryDyCollection.get(entryRowIndex);
                    if (!CadEmptyUtils.isEmpty(entryDy.getBigDecimal("uncarryamount"))) {
                        // The row number is 1-based: a hit at index 2 is reported as row 3.
                        String message = String.format(
                                ResManager.loadKDString("第%s行已财务关闭的成本核算对象不能录入未结转金额。", "CostObjectFiCloseValidator_0", "", new Object[0]),
                                new Object[]{Integer.valueOf(entryRowIndex + 1)});
                        this.addErrorMessage(extendedDataEntity, message);
                        // Stops at the first offending row, so a bill with several such rows still
                        // gets a single message.
                        break;
                    }
                }
            }
        }
    }
}
