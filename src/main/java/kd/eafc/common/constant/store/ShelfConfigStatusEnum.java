package kd.eafc.common.constant.store;

/**
 * Status of a shelf (eafc_shelf_config.eafc_shelf_status), with the text and colour the store
 * tree shows for it.
 */
public enum ShelfConfigStatusEnum {
    ENABLE("1", "启用", "#1BA854"),
    DISABLE("2", "禁用", "#FB2323"),
    SYSTEM_DISABLE("0", "系统禁用", "#999999");

    private final String code;
    private final String value;
    private final String color;

    ShelfConfigStatusEnum(String code, String value, String color) {
        this.code = code;
        this.value = value;
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    /**
     * The status of a code, or null for an unknown one.
     */
    public static ShelfConfigStatusEnum getEnumByCode(String code) {
        for (ShelfConfigStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
