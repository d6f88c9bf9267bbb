// Stand-in for the host platform's DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a DynamicObject; its properties are registered by whoever builds the type. */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The property of that name, or null when the type has none. */
    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
