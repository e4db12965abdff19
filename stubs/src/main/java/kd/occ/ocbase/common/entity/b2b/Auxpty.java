// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.entity.b2b;

/** An auxiliary-property combination as shown to a person. */
public class Auxpty {

    private final String auxptyName;

    public Auxpty(String auxptyName) {
        this.auxptyName = auxptyName;
    }

    public String getAuxptyName() {
        return auxptyName;
    }
}
