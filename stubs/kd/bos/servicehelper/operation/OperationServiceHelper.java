/*
 * Stand-in for the host platform's operation service: runs an operation of an entity through the
 * stand-in operation engine.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.OperationEngine;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, dataEntities, option);
    }
}
