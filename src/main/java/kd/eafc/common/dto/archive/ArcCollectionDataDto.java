package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What is linked to a set of collected records of one business number (for vouchers: lists,
 * invoices and bank receipts).
 */
public class ArcCollectionDataDto {

    private final List<Long> ids;
    private final List<ArcBaseDto> dtoList = new ArrayList<>();

    public ArcCollectionDataDto(List<Long> ids) {
        this.ids = ids;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void addDto(ArcBaseDto dto) {
        dtoList.add(dto);
    }

    /**
     * The linked records whose flag equals the given one; false gives those boxed with the
     * vouchers.
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean flag) {
        return dtoList.stream().filter(item -> item.isFlag() == flag).collect(Collectors.toList());
    }
}
