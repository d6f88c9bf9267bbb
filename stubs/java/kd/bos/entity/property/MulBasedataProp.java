// Stand-in for the host platform's MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-reference: the property holds a DynamicObjectCollection whose rows carry the referenced
 * object in "fbasedataid" (id in "fbasedataid_id"); stored in its own table (fid, fpkid, fbasedataid).
 */
public class MulBasedataProp extends EntryProp {

    public static final String BASEDATA_PROP = "fbasedataid";

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
