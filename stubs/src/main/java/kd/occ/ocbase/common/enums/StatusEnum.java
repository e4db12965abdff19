// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** Data status of basedata (status field). */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
