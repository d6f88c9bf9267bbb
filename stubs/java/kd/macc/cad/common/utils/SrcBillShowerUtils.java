// Stand-in for the shared cost library's SrcBillShowerUtils.
package kd.macc.cad.common.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/** Opens the source bills of collected bills: one bill in view mode, several as a list of them. */
public class SrcBillShowerUtils {

    public static void showSearchUpBill(IFormView view, String entity, List<Object> billIds) {
        showSearchUpBillOrList(view, entity, billIds, null);
    }

    public static void showSearchUpBillOrList(IFormView view, String entity, List<Object> billIds, Object extra) {
        Set<Object> ids = new LinkedHashSet<>(billIds);
        if (ids.isEmpty()) {
            return;
        }
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(ids.iterator().next());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(bill);
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        list.setBillFormId(entity);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Object id : ids) {
            list.addLinkQueryPkId(id);
        }
        view.showForm(list);
    }
}
