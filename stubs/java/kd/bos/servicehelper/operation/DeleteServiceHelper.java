// Stand-in for the host platform's DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.store.Orm;
import kd.bos.orm.query.QFilter;

/** Deletes objects (with their entries) from the store directly, without an operation. */
public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] pks) {
        Orm.delete(type, Arrays.asList(pks));
    }

    public static void delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadata.get(entityName);
        Orm.delete(type, Orm.queryPrimaryKeys(entityName, filters, null, -1));
    }
}
