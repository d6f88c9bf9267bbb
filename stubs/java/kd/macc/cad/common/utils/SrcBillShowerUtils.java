// Stand-in for the shared cost library's SrcBillShowerUtils.
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;

public class SrcBillShowerUtils {

    public static void showSearchUpBill(IFormView view, String entity, List<Object> billIds) {
        throw new UnsupportedOperationException("SrcBillShowerUtils.showSearchUpBill");
    }

    public static void showSearchUpBillOrList(IFormView view, String entity, List<Object> billIds, Object extra) {
        throw new UnsupportedOperationException("SrcBillShowerUtils.showSearchUpBillOrList");
    }
}
