// Stand-in for the shared cost library's CalcSettleHelper.
package kd.macc.cad.business.settle.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.check.CalcCheckHelper;

public class CalcSettleHelper {

    // Enabled check-item ids of the calc type's check task (cad_checktask), in check task order.
    public static List<Long> getCheckitemIds(String calcType, String appnum) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject item : CalcCheckHelper.getCheckItems(calcType, null, appnum)) {
            ids.add(item.getLong("checkitemid"));
        }
        return ids;
    }
}
