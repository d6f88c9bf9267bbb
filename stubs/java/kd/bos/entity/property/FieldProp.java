// Stand-in for the host platform's FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Base of the field property classes: a named property of an entity, stored in the column named
 * by its alias. Subclasses give the value a property holds when unset and convert values set on it.
 */
public abstract class FieldProp implements IDataEntityProperty {

    private final String name;
    private String alias;

    protected FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The column name; null for properties without a column (entries, multi-references). */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The value read from an object where this property was never set. */
    public Object getDefaultValue() {
        return null;
    }

    /** The value to hold when {@code value} is set. */
    public Object convert(Object value) {
        return value;
    }

    /** The H2 column type; null for properties without a column. */
    public String getDbType() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
