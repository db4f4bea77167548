/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.bos.stub.form.Operations;

/**
 * Saves records to the stub store (keys are given to new records and rows).
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    /** Runs the entity's "save" operation (its operation plug-ins included). */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run("save", entityNumber, dataEntities, option);
    }
}
