// Stand-in for the shared cost library's CalcCheckHelper.
package kd.macc.cad.common.check;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class CalcCheckHelper {

    // Creates the check task record and returns its id.
    public static Long initTaskRecord(String name, List<Long> checkItemIds, String calcType, String appnum) {
        throw new UnsupportedOperationException("CalcCheckHelper.initTaskRecord");
    }

    // Check items of a calc type, rows carrying "checkitemid".
    public static DynamicObjectCollection getCheckItems(String calcType, QFilter filter, String appnum) {
        throw new UnsupportedOperationException("CalcCheckHelper.getCheckItems");
    }

    // Builds the check actions configured for the given items.
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
            String calcType, String appnum) {
        throw new UnsupportedOperationException("CalcCheckHelper.getCheckActionList");
    }

    // Whether the user asked to stop the running task.
    public static boolean calcIsInterrupt(Long taskRecordId) {
        throw new UnsupportedOperationException("CalcCheckHelper.calcIsInterrupt");
    }
}
