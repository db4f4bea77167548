package kd.eafc.common.constant.store;

/**
 * Values of the notice bill (fpy_message_notice).
 */
public final class FpyMessageNoticeConstant {

    /**
     * Channel of a notice: VAR_1 email (any other value sends a system message).
     */
    public enum FpyNoticeChannel {
        VAR_1("1");

        private final String value;

        FpyNoticeChannel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Status of a notice: VAR_2 sent, VAR_3 sending failed.
     */
    public enum Billstatus {
        VAR_2("2"), VAR_3("3");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Notice type, the store type of the bill the notice is about (VAR_4 the borrow application).
     */
    public enum FpyNoticeType {
        VAR_1("1"), VAR_2("2"), VAR_3("3"), VAR_4("4");

        private final String value;

        FpyNoticeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
