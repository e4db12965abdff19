// Stand-in of the form platform (host), written for this project.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String badgeInfo;

    public void bind(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The count badge shown on the control (null for none). */
    public void setBadgeInfo(String badgeInfo) {
        this.badgeInfo = badgeInfo;
    }

    public String getBadgeInfo() {
        return badgeInfo;
    }

    /** What the control shows, for printing; null when it shows nothing of its own. */
    public String describe() {
        return badgeInfo == null ? null : "badge " + badgeInfo;
    }
}
