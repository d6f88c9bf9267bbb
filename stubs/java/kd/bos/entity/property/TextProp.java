// Stand-in for the host platform's TextProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.store.Values;

/** A text field; unset, it reads as "". */
public class TextProp extends FieldProp implements ISimpleProperty {

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return Values.toStr(value);
    }

    @Override
    public String getDbType() {
        return "VARCHAR";
    }
}
