// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

import kd.bos.form.plugin.AbstractMobFormPlugin;

public class CloseCallBack {

    private final AbstractMobFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractMobFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractMobFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
