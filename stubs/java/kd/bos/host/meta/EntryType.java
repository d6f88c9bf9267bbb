// The in-process host stand-in: the item type of an entry, sub-entry or multi-reference.
package kd.bos.host.meta;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of this type live in their own table (alias); parentColumn holds the owning row's pk. */
public class EntryType extends DynamicObjectType {

    private final String parentColumn;

    public EntryType(String name, String table, DynamicObjectType parent, String parentColumn) {
        super(name);
        setAlias(table);
        setParent(parent);
        this.parentColumn = parentColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }
}
