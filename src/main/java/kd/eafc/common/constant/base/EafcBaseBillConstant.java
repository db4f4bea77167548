package kd.eafc.common.constant.base;

/**
 * Values of the archived file (eafc_base_bill).
 */
public final class EafcBaseBillConstant {

    /**
     * Status of the paper original: VAR_2 received (set when the file is scanned into a box).
     */
    public enum EntityStatus {
        VAR_2("2");

        private final String value;

        EntityStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Data status (field eafc_data_stauts): VAR_4 and VAR_5 are the valid states a file may be
     * boxed in.
     */
    public enum DataStauts {
        VAR_4("4"), VAR_5("5");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
