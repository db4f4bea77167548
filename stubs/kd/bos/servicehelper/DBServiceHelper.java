/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper;

import kd.bos.stub.Store;

/**
 * Database services: global ids.
 */
public class DBServiceHelper {
    /** A new global long id (beyond the int range). */
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
