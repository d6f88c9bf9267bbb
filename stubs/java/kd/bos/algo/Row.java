// Stand-in for the host platform's Row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

// One row of a data set: the values in field order, described by the data set's RowMeta.
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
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

    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    public Integer getInteger(String field) {
        Object v = values[rowMeta.getFieldIndex(field)];
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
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

    public Boolean getBoolean(String field) {
        Object v = values[rowMeta.getFieldIndex(field)];
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String field) {
        return (Date) values[rowMeta.getFieldIndex(field)];
    }
}
