package kd.eafc.common.constant.base;

/**
 * Values of the archive category settings.
 */
public final class EafcCategoryEditConstant {

    /**
     * How paper archives of a category are managed: VAR_1 by volume, VAR_2 by file.
     */
    public enum PaperManageMode {
        VAR_1("1"), VAR_2("2");

        private final String value;

        PaperManageMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
