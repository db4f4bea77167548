/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.entity;

import kd.bos.stub.Store;

/**
 * Copies data entities.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy (entry rows copied, references shared); keys cleared when asked (a saved copy is a new record). */
    public Object clone(DynamicObject dataEntity) {
        return Store.copy(dataEntity, false, clearPrimaryKeyValue);
    }
}
