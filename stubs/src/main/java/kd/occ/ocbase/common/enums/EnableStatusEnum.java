// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** Enabled flag as stored in text fields such as enable. */
public enum EnableStatusEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
