package kd.eafc.common.enums;

/**
 * Kinds of pages a shared list is shown in; the name travels as the list's CUS_TYPE parameter.
 */
public enum BillTypeEnum {
    /** The box list shown inside the shelf on/off workspace. */
    BoxOnOffForm("BoxOnOffForm");

    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
