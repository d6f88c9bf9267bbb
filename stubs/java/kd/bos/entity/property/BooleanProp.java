// Stand-in for the host platform's BooleanProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** A check box field; empty reads as false. */
public class BooleanProp extends FieldProp implements ISimpleProperty {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        Boolean v = Values.toBoolean(value);
        return v == null ? Boolean.FALSE : v;
    }

    @Override
    public String getDbType() {
        return "BOOLEAN DEFAULT FALSE";
    }
}
