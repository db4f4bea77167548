/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Data access on the stub store.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).length > 0;
    }

    /** Gives the object (and its entry rows) keys where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        Store.assignKeys(obj);
    }
}
