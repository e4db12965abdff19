// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.status;

/** Bill status (billstatus); toString gives the stored code. */
public enum Status {
    SAVED("A");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
