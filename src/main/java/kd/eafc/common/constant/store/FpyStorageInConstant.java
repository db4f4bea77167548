package kd.eafc.common.constant.store;

/**
 * Values of the storage-in bill (fpy_storage_in) and of the storage status the carriers share.
 */
public final class FpyStorageInConstant {

    /**
     * Bill status of a storage-in bill: VAR_1 saved, VAR_2 submitted (back in stock), VAR_3 void.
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
     * Storage status of a box, volume or file: VAR_1 in stock, VAR_2 out.
     */
    public enum FpyStorageStatus {
        VAR_1("1"), VAR_2("2");

        private final String value;

        FpyStorageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Mark of a storage-in row: VAR_1 marked as returned, VAR_2 not marked.
     */
    public enum FpyStorageInFlag {
        VAR_1("1"), VAR_2("2");

        private final String value;

        FpyStorageInFlag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Recall status of a storage-in bill: VAR_1 not recalled, VAR_2 recalled (a notice was sent).
     */
    public enum FpyRecallStatus {
        VAR_1("1"), VAR_2("2");

        private final String value;

        FpyRecallStatus(String value) {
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
     * Business type of the application behind a bill: VAR_1 to VAR_3 the out application kinds
     * (fpy_storage_out), VAR_4 the borrow application (fpy_borrow_manage).
     */
    public enum FpyStoreType {
        VAR_1("1"), VAR_2("2"), VAR_3("3"), VAR_4("4");

        private final String value;

        FpyStoreType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
