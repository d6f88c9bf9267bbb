// Stand-in for the host platform's MetadataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("MetadataServiceHelper.getDataEntityType");
    }
}
