// Stand-in for the host platform's BusinessDataReader.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class BusinessDataReader {

    /**
     * Fills the referenced objects (base data etc.) of the given objects from the store, entries
     * and multi-references included: each reference is read once, which loads it.
     */
    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject obj : dataEntities) {
            loadReferences(obj);
        }
    }

    private static void loadReferences(DynamicObject obj) {
        if (obj == null || obj.getDataEntityType() == null) {
            return;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp) {
                obj.get(p.getName());
            } else if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    loadReferences(row);
                }
            }
        }
    }
}
