// Stand-in for the shared cost library's MsgUtils.
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class MsgUtils {

    /** Records the message type and text in the response map; a message already there is kept and joined. */
    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        String old = responseInfo.get("msg");
        responseInfo.put("type", type);
        responseInfo.put("msg", old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }

    /** Shows the response's message by its type (success, error, otherwise a tip) and refreshes the list. */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        String msg = responseInfo.get("msg");
        if (msg != null && !msg.isEmpty()) {
            String type = responseInfo.get("type");
            if ("success".equals(type)) {
                view.showSuccessNotification(msg);
            } else if ("error".equals(type)) {
                view.showErrorNotification(msg);
            } else {
                view.showTipNotification(msg);
            }
        }
        if (billList != null) {
            billList.refresh();
        }
    }
}
