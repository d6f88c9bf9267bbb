// Stand-in for the host platform's DecimalProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** A decimal field; empty reads as 0. */
public class DecimalProp extends FieldProp implements ISimpleProperty {

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        java.math.BigDecimal v = Values.toBigDecimal(value);
        return v == null ? java.math.BigDecimal.ZERO : v;
    }

    @Override
    public String getDbType() {
        return "DECIMAL(38,10) DEFAULT 0";
    }
}
