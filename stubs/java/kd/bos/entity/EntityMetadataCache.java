// Stand-in for the host platform's EntityMetadataCache.
package kd.bos.entity;

import java.util.List;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType");
    }

    /** Type of the entity restricted to the given fields. */
    public static MainEntityType getSubDataEntityType(String entityNumber, List<String> fields) {
        throw new UnsupportedOperationException("EntityMetadataCache.getSubDataEntityType");
    }
}
