/*
 * Checks every entry row of each bill so that a local amount and its project-currency counterpart
 * are either both empty or both filled. This applies to the uncarried pair and to the carried
 * pair. Each mismatch adds its own error, so one row can yield two messages.
 */
package kd.macc.pct.opplugin.init.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProjectAmountExistValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            String billNo = dataObject.getString("billno");
            DynamicObjectCollection entryDos = dataObject.getDynamicObjectCollection("entryentity");
            for (int index = 0; index < entryDos.size(); index++) {
                DynamicObject entryDo = entryDos.get(index);
                boolean isUncarryAmountEmpty = CadEmptyUtils.isEmpty(entryDo.getBigDecimal("uncarryamount"));
                boolean isUncarryProjectEmpty = CadEmptyUtils.isEmpty(entryDo.getBigDecimal("uncarryprojectamount"));
                // Differing emptiness flags mean exactly one side is set: uncarryamount 100 with
                // uncarryprojectamount empty fails, while both empty or both filled passes.
                if (isUncarryAmountEmpty != isUncarryProjectEmpty) {
                    // The message names the bill number, and index + 1 turns the zero-based index
                    // into the row number users see.
                    String msg = String.format(
                            ResManager.loadKDString("单据“%1$s”成本信息第“%2$s”行“未结转金额”和“未结转项目货币金额”需同时有值。",
                                    "ProjectAmountExistValidator_0", "", new Object[0]),
                            billNo, index + 1);
                    addErrorMessage(dataEntity, msg);
                }
                // The two flags are reused for the carried pair; despite their names they now hold
                // the emptiness of carryamount and carryprojectamount.
                isUncarryAmountEmpty = CadEmptyUtils.isEmpty(entryDo.getBigDecimal("carryamount"));
                isUncarryProjectEmpty = CadEmptyUtils.isEmpty(entryDo.getBigDecimal("carryprojectamount"));
                if (isUncarryAmountEmpty != isUncarryProjectEmpty) {
                    String msg = String.format(
                            ResManager.loadKDString("单据“%1$s”成本信息第“%2$s”行“结转累计金额”和“结转累计项目货币金额”需同时有值。",
                                    "ProjectAmountExistValidator_1", "", new Object[0]),
                            billNo, index + 1);
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

}
