package kd.eafc.common.enumz;

import java.util.ArrayList;
import java.util.List;

/**
 * The bill types received for archiving, per business number, and whether their menus are shown.
 */
public enum PreArchiveReceptTipEnum {
    VOUCHER("PZ", true),
    INVOICE("FP", true),
    BANK_RECEIPT("HD", true),
    BILL("DY", true);

    private final String busNum;
    private final boolean visible;

    PreArchiveReceptTipEnum(String busNum, boolean visible) {
        this.busNum = busNum;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The entries of a business number; empty for an unknown one.
     */
    public static List<PreArchiveReceptTipEnum> getEnumByBusNum(String busNum) {
        List<PreArchiveReceptTipEnum> result = new ArrayList<>();
        for (PreArchiveReceptTipEnum item : values()) {
            if (item.busNum.equals(busNum)) {
                result.add(item);
            }
        }
        return result;
    }
}
