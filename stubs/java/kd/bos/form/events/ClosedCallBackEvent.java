// Stand-in for the host platform's ClosedCallBackEvent.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised in the parent when a form it showed closes: the callback's action id and the returned data. */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
