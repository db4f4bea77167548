/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.entity;

/**
 * Base of the data entities.
 */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
