/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity;

/**
 * Options handed to an operation.
 */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
