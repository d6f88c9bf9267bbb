// Stand-in for the host platform's ConfirmCallBackListener.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the confirm box answer's callback id and the plug-in whose confirmCallBack receives it. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in named by the caller, or null when every plug-in of the form is called back. */
    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
