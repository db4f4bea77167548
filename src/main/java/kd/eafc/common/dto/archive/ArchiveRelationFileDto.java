package kd.eafc.common.dto.archive;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the files linked to vouchers, by kind: bills (lists), invoices and bank receipts.
 */
public class ArchiveRelationFileDto {

    private final Set<Object> billIds = new HashSet<>();
    private final Set<Object> invoiceIds = new HashSet<>();
    private final Set<Object> bankIds = new HashSet<>();

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }
}
