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

    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        throw new UnsupportedOperationException("MsgUtils.showMsgAndRefresh");
    }
}
