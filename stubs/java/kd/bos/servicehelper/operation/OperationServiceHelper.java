// Stand-in for the host platform's OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.op.OperationRunner;

public class OperationServiceHelper {

    /**
     * Runs an operation of the entity (the operation of the form whose id is the entity name) on
     * the given data objects, or on the objects with the given primary keys loaded from the store.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntities,
            OperateOption option) {
        if (dataEntities != null && dataEntities.length > 0 && allObjects(dataEntities)) {
            DynamicObject[] objs = new DynamicObject[dataEntities.length];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = (DynamicObject) dataEntities[i];
            }
            return OperationRunner.execute(entityName, operationKey, objs, option);
        }
        return OperationRunner.executeByPks(entityName, operationKey, dataEntities, option);
    }

    private static boolean allObjects(Object[] values) {
        for (Object v : values) {
            if (!(v instanceof DynamicObject)) {
                return false;
            }
        }
        return true;
    }
}
