// Stand-in for the host platform's LongProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** A long field; empty reads as 0. */
public class LongProp extends FieldProp implements ISimpleProperty {

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        Long v = Values.toLong(value);
        return v == null ? Long.valueOf(0L) : v;
    }

    @Override
    public String getDbType() {
        return "BIGINT DEFAULT 0";
    }
}
