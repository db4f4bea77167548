package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Business numbers of the collected archives and the entities that hold them.
 */
public final class EafcCollectConstant {

    /**
     * Category codes of the detail categories (the rows of a collected record, one per business
     * number); they get no menu of their own.
     */
    public static final List<String> DETAIL_LIST =
            Collections.unmodifiableList(Arrays.asList("PZMX", "FPMX", "HDMX", "DYMX"));

    private static final Map<String, String> ENTITY_MAP = new HashMap<>(4);

    static {
        ENTITY_MAP.put("PZ", "eafc_voucher");
        ENTITY_MAP.put("FP", "eafc_invoice");
        ENTITY_MAP.put("HD", "eafc_bank_receipt");
        ENTITY_MAP.put("DY", "eafc_bill");
    }

    /**
     * The entity of a business number (PZ voucher, FP invoice, HD bank receipt, DY list), or
     * null for an unknown one.
     */
    public static String getEntityMapByBusNum(String busNum) {
        return ENTITY_MAP.get(busNum);
    }
}
