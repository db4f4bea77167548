package kd.eafc.common.constant.fm;

/**
 * Values of the behaviour log.
 */
public final class FpyBehaviorLogConstant {

    /**
     * The behaviour a log record names: VAR_7 put on the shelf.
     */
    public enum Behavior {
        VAR_7("7");

        private final String value;

        Behavior(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
