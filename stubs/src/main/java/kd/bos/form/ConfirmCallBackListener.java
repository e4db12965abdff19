// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

import kd.bos.form.plugin.AbstractMobFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractMobFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractMobFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractMobFormPlugin getPlugin() {
        return plugin;
    }
}
