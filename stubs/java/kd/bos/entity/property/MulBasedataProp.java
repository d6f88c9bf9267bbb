// Stand-in for the host platform's MulBasedataProp.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-reference: the property holds a DynamicObjectCollection whose rows carry the referenced
 * object in "fbasedataid" (id in "fbasedataid_id"); stored in its own table (fid, fpkid, fbasedataid).
 * It may be set from the referenced ids or objects (an array or a collection): one row each.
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

    @Override
    public Object convert(Object value) {
        if (value instanceof Object[] || value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            Collection<?> items = value instanceof Object[] array ? Arrays.asList(array) : (Collection<?>) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
            for (Object item : items) {
                if (item != null) {
                    rows.addNew().set(BASEDATA_PROP, item);
                }
            }
            return rows;
        }
        return super.convert(value);
    }
}
