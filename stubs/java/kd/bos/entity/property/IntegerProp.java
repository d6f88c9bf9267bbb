// Stand-in for the host platform's IntegerProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** An integer field; empty reads as 0. */
public class IntegerProp extends FieldProp implements ISimpleProperty {

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        Integer v = Values.toInteger(value);
        return v == null ? Integer.valueOf(0) : v;
    }

    @Override
    public String getDbType() {
        return "INT DEFAULT 0";
    }
}
