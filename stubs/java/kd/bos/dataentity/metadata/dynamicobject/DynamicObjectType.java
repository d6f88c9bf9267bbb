// Stand-in for the host platform's DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: its properties in order, its table (alias), its primary key
 * property and, for an entry type, the type owning it.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private DynamicObjectType parent;
    private IDataEntityProperty primaryKey;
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

    /** The table name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The property of that name, or null when the type has none. */
    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Appends a property (the host builds types this way). */
    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
