package kd.eafc.common.constant.store;

/**
 * Values of the stock-out bill (fpy_storage_manage).
 */
public final class FpyStorageManageConstant {

    /**
     * Bill status of a stock-out bill: VAR_1 saved, VAR_2 submitted (gone out), VAR_3 void.
     */
    public enum Billstatus {
        VAR_1("1"), VAR_2("2"), VAR_3("3");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Carrier of a bill's rows: VAR_1 box (eafc_voucher_soft_box), VAR_2 volume (eafc_volume),
     * VAR_3 file (eafc_base_bill).
     */
    public enum FpyCarrierType {
        VAR_1("1"), VAR_2("2"), VAR_3("3");

        private final String value;

        FpyCarrierType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Give-back flag: VAR_1 the items must be returned.
     */
    public enum FpyGiveback {
        VAR_1("1");

        private final String value;

        FpyGiveback(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Storage status of a carrier: VAR_2 out.
     */
    public enum FpyStorageStatus {
        VAR_2("2");

        private final String value;

        FpyStorageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Mark of a stock-out row: VAR_1 marked to go out, VAR_2 not marked.
     */
    public enum FpyStorageOutFlag {
        VAR_1("1"), VAR_2("2");

        private final String value;

        FpyStorageOutFlag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Manuscript kind: VAR_1 paper.
     */
    public enum FpyManuscript {
        VAR_1("1");

        private final String value;

        FpyManuscript(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The application bill behind a store type and the field that holds its apply number.
     */
    public enum FpyStoreTypeForm {
        VAR_1("1", "fpy_storage_out", "fpy_store_out_no"),
        VAR_2("2", "fpy_storage_out", "fpy_store_out_no"),
        VAR_3("3", "fpy_storage_out", "fpy_store_out_no"),
        VAR_4("4", "fpy_borrow_manage", "eafc_borrow_no");

        private final String value;
        private final String entityName;
        private final String searchField;

        FpyStoreTypeForm(String value, String entityName, String searchField) {
            this.value = value;
            this.entityName = entityName;
            this.searchField = searchField;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getSearchField() {
            return searchField;
        }

        /**
         * The entry of a store type, or null for an unknown one.
         */
        public static FpyStoreTypeForm getEnumByValue(String value) {
            for (FpyStoreTypeForm item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
