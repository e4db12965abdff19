// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** A checked flag as stored in text fields such as enable. */
public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
