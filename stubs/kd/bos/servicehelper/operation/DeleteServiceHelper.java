/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Deletes records from the stub store.
 */
public class DeleteServiceHelper {
    /** Deletes the records matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] found = Store.query(entityName, filters);
        Object[] pks = new Object[found.length];
        for (int i = 0; i < found.length; i++) {
            pks[i] = found[i].getPkValue();
        }
        Store.delete(entityName, pks);
        return found.length;
    }
}
