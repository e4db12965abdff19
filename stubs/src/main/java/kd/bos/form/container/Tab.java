// Stand-in of the form platform (host), written for this project.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    @Override
    public String describe() {
        return currentTab;
    }
}
