// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** Pay type of an order (paytype). */
public enum PayTypeEnum {
    CHARGE_SALES("A"),
    ONLY_CASH("B");

    private final String value;

    PayTypeEnum(String value) {
        this.value = value;
    }

    public String getFlagStr() {
        return value;
    }
}
