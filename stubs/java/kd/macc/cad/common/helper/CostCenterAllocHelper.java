// Stand-in for the shared cost library's CostCenterAllocHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CostCenterAllocHelper {

    /**
     * The id held by the field, whether it holds a base-data object or a raw id; 0 when the
     * field is empty.
     */
    public static Long getLongValue(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }
}
