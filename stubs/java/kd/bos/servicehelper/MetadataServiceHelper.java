// Stand-in for the host platform's MetadataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.meta.EntityMetadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadata.get(entityName);
    }
}
