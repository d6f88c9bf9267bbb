// Stand-in for the host platform's RowX.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

// A job row: values by field index, laid out as the function's row meta describes.
public class RowX implements Serializable {

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    // The row's own array of values, in field order.
    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
