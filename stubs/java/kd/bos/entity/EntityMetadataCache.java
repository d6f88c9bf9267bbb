// Stand-in for the host platform's EntityMetadataCache.
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.meta.EntityMetadata;

public class EntityMetadataCache {

    /** The entity's type, read from its metadata file (cached). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadata.get(entityNumber);
    }

    /**
     * Type of the entity restricted to the given fields: the primary key and the properties the
     * fields start with ("calpolicy.currency" keeps calpolicy; "entryentity.x" keeps the entry).
     */
    public static MainEntityType getSubDataEntityType(String entityNumber, List<String> fields) {
        MainEntityType full = EntityMetadata.get(entityNumber);
        Set<String> heads = new LinkedHashSet<>();
        for (String field : fields) {
            String f = field.trim();
            int dot = f.indexOf('.');
            String head = dot < 0 ? f : f.substring(0, dot);
            if (head.endsWith("_id") && full.findProperty(head) == null) {
                head = head.substring(0, head.length() - 3);
            }
            if (full.findProperty(head) == null) {
                throw new IllegalArgumentException("Entity " + entityNumber + " has no field " + head);
            }
            heads.add(head);
        }
        MainEntityType sub = full instanceof BillEntityType ? new BillEntityType(full.getName())
                : new MainEntityType(full.getName());
        sub.setAlias(full.getAlias());
        sub.setPrimaryKey(full.getPrimaryKey());
        for (IDataEntityProperty p : full.getProperties()) {
            String n = p.getName();
            if (p == full.getPrimaryKey() || heads.contains(n)
                    || (n.endsWith("_tag") && heads.contains(n.substring(0, n.length() - 4)))) {
                sub.registerProperty(p);
            }
        }
        return sub;
    }
}
