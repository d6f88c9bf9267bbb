// Stand-in for the shared cost library's BigDecimalUtils.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    /** The value as a BigDecimal, or ZERO when it is null. */
    public static BigDecimal getBigDecimalOrZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
