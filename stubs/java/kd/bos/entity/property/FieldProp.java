// Stand-in for the host platform's FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Base of the field property classes: a named property of an entity. */
public abstract class FieldProp implements IDataEntityProperty {

    private final String name;

    protected FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
