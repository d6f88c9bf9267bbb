// Stand-in for the host platform's BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.store.Values;

/**
 * A reference to an object of another entity. Its column (alias) holds the referenced id, 0 when
 * empty. The property holds the referenced DynamicObject, or the bare id until it is read.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's name. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced entity's type. */
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** A DynamicObject is kept; an id (number or text) is held as a Long; null, 0 and "" clear it. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        Long id = Values.toLong(value);
        return id == null || id == 0L ? null : id;
    }

    @Override
    public String getDbType() {
        return "BIGINT DEFAULT 0";
    }
}
