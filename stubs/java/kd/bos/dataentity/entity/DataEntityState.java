// Stand-in for the host platform's DataEntityState.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** Change state of a data entity. */
public abstract class DataEntityState {

    public abstract void setDirty(ISimpleProperty property, boolean dirty);
}
