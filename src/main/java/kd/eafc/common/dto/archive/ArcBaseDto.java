package kd.eafc.common.dto.archive;

/**
 * A record linked to a collected voucher: its id and its flag (true when the record's category is
 * boxed on its own, so it is not boxed with the voucher).
 */
public class ArcBaseDto {

    private final Long id;
    private final boolean flag;

    public ArcBaseDto(Long id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    public Long getId() {
        return id;
    }

    public boolean isFlag() {
        return flag;
    }
}
