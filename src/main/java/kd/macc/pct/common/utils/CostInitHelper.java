/*
 * Small helpers for cost bills. updateTotalAmount keeps a header total in step when one
 * contributing amount changes. getProjectCurrency resolves a cost object's currency from its
 * project and, failing that, from its WBS.
 */
package kd.macc.pct.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.constants.BaseBillProp;

public class CostInitHelper {

    private static final Log logger = LogFactory.getLog(CostInitHelper.class);

    public static boolean updateTotalAmount(IDataModel model, String totalAmountField, BigDecimal oldValue,
                                            BigDecimal newValue) {
        // Returns false instead of throwing when there is no model or field name, so callers can
        // read false as nothing updated.
        if (model == null || CadEmptyUtils.isEmpty(totalAmountField)) {
            return false;
        }
        // A null amount counts as zero, so clearing a row (new value null) subtracts the whole old
        // value.
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        Object totalAmountProp = model.getProperty(totalAmountField);
        if (totalAmountProp == null) {
            return false;
        }
        Object totalAmountValue = model.getValue(totalAmountField);
        // If the total is not a BigDecimal, for example unset, the model is left untouched and
        // false is returned.
        if (!(totalAmountValue instanceof BigDecimal)) {
            return false;
        }
        BigDecimal totalAmount = (BigDecimal) totalAmountValue;
        // Delta update: a total of 100 with old 30 and new 50 becomes 120.
        totalAmount = totalAmount.subtract(oldValue).add(newValue);
        model.setValue(totalAmountField, totalAmount);
        return true;
    }

    /**
     * 取成本对象的币种
     *
     * @param costObjectId 成本对象
     * @return 币种id
     */
    public static Long getProjectCurrency(Long costObjectId) {
        if (CadEmptyUtils.isEmpty(costObjectId)) {
            return 0L;
        }
        // Pulls both candidate currencies in a single query. The project currency takes precedence
        // over the WBS currency.
        DynamicObject costObject = QueryServiceHelper.queryOne("pct_costobject",
                "projectnumber.currency.id currency, wbs.currency.id wbscurrency",
                new QFilter(BaseBillProp.ID, QCP.equals, costObjectId).toArray());
        // An empty project currency falls through to the WBS currency; with neither, or with no
        // cost object found, 0 is returned.
        if (costObject != null && !CadEmptyUtils.isEmpty(Long.valueOf(costObject.getLong("currency")))) {
            return costObject.getLong("currency");
        }
        if (costObject != null && !CadEmptyUtils.isEmpty(Long.valueOf(costObject.getLong("wbscurrency")))) {
            return costObject.getLong("wbscurrency");
        }
        return 0L;
    }
}
