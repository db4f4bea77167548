/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.db.tx;

import kd.bos.stub.Store;

/**
 * A transaction on the stub store: markRollback() then close() puts the store back as it was
 * when the handle opened.
 */
public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle() {
        this.snapshot = Store.snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
