package kd.eafc.common.dto.archive;

/**
 * A record linked to a collected voucher: its id, the voucher it hangs on, and its flag (true when
 * the record's category is boxed on its own, so it is not boxed with the voucher).
 */
public class ArcBaseDto {

    private final Long id;
    private final Long voucherId;
    private final boolean flag;

    public ArcBaseDto(Long id, Long voucherId, boolean flag) {
        this.id = id;
        this.voucherId = voucherId;
        this.flag = flag;
    }

    public Long getId() {
        return id;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public boolean isFlag() {
        return flag;
    }
}
