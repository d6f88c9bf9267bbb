// Stand-in for the host platform's MainEntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Metadata of a main entity; the alias is its table name. */
public class MainEntityType extends DynamicObjectType {

    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
