// Stand-in of the form platform (host), written for this project.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Button extends Control {

    public void click() {
        ((FormView) view).click(key);
    }
}
