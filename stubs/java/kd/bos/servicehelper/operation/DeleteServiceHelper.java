// Stand-in for the host platform's DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Deletes objects from the store directly, without an operation. */
public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] pks) {
        throw new UnsupportedOperationException("DeleteServiceHelper.delete");
    }

    public static void delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("DeleteServiceHelper.delete");
    }
}
