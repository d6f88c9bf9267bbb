// Stand-in for the host platform's BoolDataEntityState.
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Dirty flags kept as one bit per property, indexed by the property's position in the type. */
public class BoolDataEntityState extends DataEntityState {

    private final DataEntityPropertyCollection properties;
    private final BitSet dirtyFlags;

    public BoolDataEntityState(DataEntityPropertyCollection properties, BitSet dirtyFlags) {
        this.properties = properties;
        this.dirtyFlags = dirtyFlags;
    }

    @Override
    public void setDirty(ISimpleProperty property, boolean dirty) {
        int index = properties.indexOf(property);
        if (index < 0) {
            throw new IllegalArgumentException("Not a property of this entity type: "
                    + (property == null ? "null" : property.getName()));
        }
        dirtyFlags.set(index, dirty);
    }

    /** Whether the property's dirty flag is set (the store writes only dirty columns on update). */
    public boolean isDirty(ISimpleProperty property) {
        int index = properties.indexOf(property);
        return index >= 0 && dirtyFlags.get(index);
    }
}
