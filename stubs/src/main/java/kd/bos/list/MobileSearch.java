// Stand-in of the form platform (host), written for this project.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {

    private String text = "";
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    public List<MobileSearchTextChangeListener> getListeners() {
        return listeners;
    }

    @Override
    public String describe() {
        return text;
    }
}
