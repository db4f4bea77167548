package kd.eafc.common.dto.archive;

/**
 * A bank receipt (eafc_bank_receipt) linked to a voucher.
 */
public class ArcBankDto extends ArcBaseDto {

    public ArcBankDto(Long id, boolean flag) {
        super(id, flag);
    }
}
