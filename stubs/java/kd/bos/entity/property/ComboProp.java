// Stand-in for the host platform's ComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.host.store.Values;

/** A combo field (holds one item value) and its items. */
public class ComboProp extends FieldProp implements ISimpleProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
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
