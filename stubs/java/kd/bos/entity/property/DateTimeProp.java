// Stand-in for the host platform's DateTimeProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** A date-time field. */
public class DateTimeProp extends FieldProp implements ISimpleProperty {

    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDate(value);
    }

    @Override
    public String getDbType() {
        return "TIMESTAMP";
    }
}
