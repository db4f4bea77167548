package kd.eafc.common.dto.archive;

/**
 * A list (eafc_bill) linked to a voucher.
 */
public class ArcBillDto extends ArcBaseDto {

    public ArcBillDto(Long id, boolean flag) {
        super(id, flag);
    }
}
