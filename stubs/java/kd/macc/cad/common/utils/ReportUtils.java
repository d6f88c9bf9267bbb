// Stand-in for the shared cost library's ReportUtils.
package kd.macc.cad.common.utils;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

    /**
     * "Merge same" display: a row whose compare fields all equal those of the row before it
     * (as originally read) has its clear fields blanked.
     */
    public static void clearFileNameValue(String[] compareFields, DynamicObjectCollection rows, String[] clearFields) {
        Object[] previous = null;
        for (DynamicObject row : rows) {
            Object[] current = new Object[compareFields.length];
            for (int i = 0; i < compareFields.length; i++) {
                current[i] = row.get(compareFields[i]);
            }
            if (previous != null && Arrays.equals(previous, current)) {
                for (String field : clearFields) {
                    row.set(field, null);
                }
            }
            previous = current;
        }
    }
}
