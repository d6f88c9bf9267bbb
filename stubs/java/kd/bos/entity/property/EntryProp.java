// Stand-in for the host platform's EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry: the property holds a DynamicObjectCollection of rows of its item type. */
public class EntryProp extends FieldProp {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        throw new IllegalArgumentException("Entry '" + getName() + "' takes a DynamicObjectCollection, not "
                + value.getClass().getName());
    }
}
