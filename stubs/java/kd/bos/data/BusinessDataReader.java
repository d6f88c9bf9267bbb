// Stand-in for the host platform's BusinessDataReader.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    /** Fills the referenced objects (base data etc.) of the given objects from the store. */
    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
        throw new UnsupportedOperationException("BusinessDataReader.loadRefence");
    }
}
