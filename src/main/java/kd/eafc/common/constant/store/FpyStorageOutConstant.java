package kd.eafc.common.constant.store;

/**
 * Values of the storage-out application (fpy_storage_out).
 */
public final class FpyStorageOutConstant {

    /**
     * Bill status of an out application: VAR_1 saved, VAR_2 submitted, VAR_3 audited.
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
     * Carrier of the applied rows, with the word the chooser's caption starts with.
     */
    public enum FpyCarrierType {
        VAR_1("1", "档案盒"),
        VAR_2("2", "组卷"),
        VAR_3("3", "文件");

        private final String value;
        private final String name;

        FpyCarrierType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * The entry of a carrier type, or null for an unknown one.
         */
        public static FpyCarrierType getEnumByValue(String value) {
            for (FpyCarrierType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Per carrier type: the list form the chooser opens and the entity behind it. The lookups
     * never return null; an unknown type or form gives UNKNOWN, whose entity name is null.
     */
    public enum CarrierTypeFormId {
        BOX("1", "fpy_storage_choice_box", "eafc_voucher_soft_box"),
        VOLUME("2", "fpy_storage_choice_volume", "eafc_volume"),
        BILL("3", "fpy_storage_choice_bill", "eafc_base_bill"),
        UNKNOWN(null, null, null);

        private final String type;
        private final String formId;
        private final String entityName;

        CarrierTypeFormId(String type, String formId, String entityName) {
            this.type = type;
            this.formId = formId;
            this.entityName = entityName;
        }

        public String getFormId() {
            return formId;
        }

        public String getEntityName() {
            return entityName;
        }

        public static CarrierTypeFormId getEnumByType(String type) {
            for (CarrierTypeFormId item : values()) {
                if (item.type != null && item.type.equals(type)) {
                    return item;
                }
            }
            return UNKNOWN;
        }

        public static CarrierTypeFormId getEnumByFormId(String formId) {
            for (CarrierTypeFormId item : values()) {
                if (item.formId != null && item.formId.equals(formId)) {
                    return item;
                }
            }
            return UNKNOWN;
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
}
