/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Base of the entity operation plug-ins; events are no-ops. */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;

    /** Stand-in: set by the operation runner before the events. */
    public void initialize(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
