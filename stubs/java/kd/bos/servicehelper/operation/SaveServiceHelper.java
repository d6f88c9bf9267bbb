// Stand-in for the host platform's SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Writes objects to the store directly, without an operation. */
public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }

    public static void save(IDataEntityType type, Object[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }

    public static void update(DynamicObject dataEntity) {
        throw new UnsupportedOperationException("SaveServiceHelper.update");
    }

    public static void update(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.update");
    }
}
