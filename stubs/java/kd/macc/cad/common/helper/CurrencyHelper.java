// Stand-in for the shared cost library's CurrencyHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyHelper {

    /**
     * Fills the bill's "currency" with the currency of its cost account's calculation policy
     * (cal_bd_costaccount.calpolicy.currency); clears it when the bill has no cost account or the
     * account has no policy currency. Bills without a currency field are left alone.
     */
    public static void setCurrency(IDataModel model, IFormView view) {
        if (model.getProperty("currency") == null || model.getProperty("costaccount") == null) {
            return;
        }
        DynamicObject costAccount = model.getDataEntity().getDynamicObject("costaccount");
        Long currencyId = null;
        if (costAccount != null) {
            DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                    new QFilter[]{new QFilter("id", "=", costAccount.getLong("id"))});
            if (row != null && row.getLong("currency") != 0L) {
                currencyId = row.getLong("currency");
            }
        }
        model.setValue("currency", currencyId);
        view.updateView("currency");
    }
}
