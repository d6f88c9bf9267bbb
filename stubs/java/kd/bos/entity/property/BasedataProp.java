// Stand-in for the host platform's BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.store.Values;

/**
 * A reference to an object of another entity. Its column (alias) holds the referenced id, 0 when
 * empty ('' for an entity whose ids are text). The property holds the referenced DynamicObject, or
 * the bare id until it is read.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;
    private Boolean textId;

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

    /** Whether the referenced entity's ids are text (its metadata says "pk": "text"). */
    public boolean isTextId() {
        if (textId == null) {
            MainEntityType type = EntityMetadata.find(baseEntityId);
            textId = type != null && type.getPrimaryKey() instanceof TextProp;
        }
        return textId;
    }

    /**
     * A DynamicObject is kept; an id (number or text) is held as a Long, or as text when the
     * referenced entity's ids are text; null, 0 and "" clear it.
     */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        if (isTextId()) {
            String id = Values.toStr(value);
            return id == null || id.isBlank() ? null : id;
        }
        Long id = Values.toLong(value);
        return id == null || id == 0L ? null : id;
    }

    @Override
    public String getDbType() {
        return isTextId() ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
    }
}
