// Stand-in for the host platform's DynamicObjectSerializationBinder.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Tells a serializer which entity type the serialized data belongs to. */
public class DynamicObjectSerializationBinder {

    private final DynamicObjectType dataEntityType;

    public DynamicObjectSerializationBinder(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }
}
