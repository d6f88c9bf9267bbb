// Stand-in for the host platform's RowX.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.Row;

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

    // Values convert as a data set Row's do.
    public Long getLong(int index) {
        return new Row(null, values).getLong(index);
    }

    public BigDecimal getBigDecimal(int index) {
        return new Row(null, values).getBigDecimal(index);
    }

    // The row's own array of values, in field order.
    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
