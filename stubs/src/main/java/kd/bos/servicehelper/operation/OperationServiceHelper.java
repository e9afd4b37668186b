/*
 * Stand-in of the platform's operation service; the save operation saves the objects.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        // Unlike the platform, which runs any operation, this stub handles only save.
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
            return new OperationResult(true, null);
        }
        return new OperationResult(false, "unsupported operation " + operationKey);
    }
}
