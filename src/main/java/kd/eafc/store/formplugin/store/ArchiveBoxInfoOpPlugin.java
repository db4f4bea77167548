/*
 * Hooks the start of each operation's transaction, reading the operation key and data entities and
 * singling out the "refresh" operation.
 */
package kd.eafc.store.formplugin.store;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 档案盒信息操作插件
 */
public class ArchiveBoxInfoOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        e.getDataEntities();
        if ("refresh".equals(optKey)){

        }
    }
}
