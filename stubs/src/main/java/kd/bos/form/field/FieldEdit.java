// Stand-in of the form platform (host), written for this project.
package kd.bos.form.field;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

/** The editor of a field. */
public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        ((FormView) view).getMustInput().put(key, mustInput);
    }
}
