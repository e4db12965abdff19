// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** Status of a serial number (ococic_snmainfile.snstatus). */
public enum SnStatusEnum {
    INSTOCK("1");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
