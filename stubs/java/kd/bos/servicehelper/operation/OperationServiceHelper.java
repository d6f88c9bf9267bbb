// Stand-in for the host platform's OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs an operation of the entity on the given primary keys or data objects. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntities,
            OperateOption option) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }
}
