package kd.eafc.common.constant.syset;

/**
 * Values of the general archive base data (eafc_general_archive_base).
 */
public final class EafcGeneralArchiveBaseConstant {

    /**
     * The "enable" flag: VAR_1 enabled.
     */
    public enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
