// Stand-in for the host platform's CloseCallBack.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the plug-in (object or class name) whose closedCallBack runs when a shown form closes. */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
