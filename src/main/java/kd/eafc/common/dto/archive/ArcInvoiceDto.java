package kd.eafc.common.dto.archive;

/**
 * An invoice (eafc_invoice) linked to a voucher.
 */
public class ArcInvoiceDto extends ArcBaseDto {

    public ArcInvoiceDto(Long id, boolean flag) {
        super(id, flag);
    }
}
