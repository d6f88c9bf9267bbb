// Stand-in for the shared cost library's CurrencyHelper.
package kd.macc.cad.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class CurrencyHelper {

    /** Fills the bill's currency from its cost account. */
    public static void setCurrency(IDataModel model, IFormView view) {
        throw new UnsupportedOperationException("CurrencyHelper.setCurrency");
    }
}
