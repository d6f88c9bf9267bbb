// The in-process host stand-in: the shape of an entity (fields, entries, references) as the form runtime needs it.
package kd.bos.host.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Which fields an entity has, which entry (or sub-entry) each belongs to and what a reference
 * points to, taken from the entity's type (the store's metadata). Only routes model calls.
 */
final class EntityShape {

    private static final Map<String, EntityShape> CACHE = new ConcurrentHashMap<>();

    /** A field: its property, the referenced entity (refs), whether it is a multi-reference, its entry (null = header). */
    record Field(String name, IDataEntityProperty property, String refEntity, boolean multi, Entry entry) {

        boolean isRef() {
            return refEntity != null;
        }
    }

    /** An entry or sub-entry: its key, its property and the entry owning it (null for an entry of the header). */
    record Entry(String key, IDataEntityProperty property, Entry parent) {
    }

    private final String entity;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private EntityShape(String entity) {
        this.entity = entity;
        read(EntityMetadataCache.getDataEntityType(entity), null);
    }

    static EntityShape of(String entity) {
        return CACHE.computeIfAbsent(entity, EntityShape::new);
    }

    private void read(DynamicObjectType type, Entry entry) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof MulBasedataProp) {
                fields.putIfAbsent(name, new Field(name, property, ((MulBasedataProp) property).getBaseEntityId(), true, entry));
            } else if (property instanceof EntryProp) {
                Entry sub = new Entry(name, property, entry);
                entries.put(name, sub);
                read(((EntryProp) property).getDynamicCollectionItemPropertyType(), sub);
            } else if (property instanceof BasedataProp) {
                fields.putIfAbsent(name, new Field(name, property, ((BasedataProp) property).getBaseEntityId(), false, entry));
            } else if (entry == null || !"id".equals(name) && !"seq".equals(name)) {
                fields.putIfAbsent(name, new Field(name, property, null, false, entry));
            }
        }
    }

    String getEntity() {
        return entity;
    }

    /** The field of that name (header, entry or sub-entry), or null. */
    Field field(String name) {
        return fields.get(name);
    }

    /** The entry of that key, or null. */
    Entry entry(String key) {
        return entries.get(key);
    }

    Map<String, Entry> entries() {
        return Collections.unmodifiableMap(entries);
    }
}
