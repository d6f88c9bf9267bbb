// Stand-in for the shared cost library's CadEmptyUtils.
package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness checks. Null, blank strings, empty collections/maps/arrays and numeric
 * zero count as empty. The typed overloads let callers resolve without casts; isEmpty(Object)
 * dispatches on the runtime type for everything else (DynamicObject, Integer, ...).
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof BigDecimal) {
            return isEmpty((BigDecimal) value);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (value instanceof Double || value instanceof Float) {
                return n.doubleValue() == 0D;
            }
            return new BigDecimal(n.toString()).signum() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }
}
