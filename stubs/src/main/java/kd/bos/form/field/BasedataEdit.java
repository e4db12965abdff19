// Stand-in of the form platform (host), written for this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A reference field: click() starts the F7 on the field (in its entry current row). */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    public void click() {
        ((FormView) view).f7(key, -1);
    }
}
