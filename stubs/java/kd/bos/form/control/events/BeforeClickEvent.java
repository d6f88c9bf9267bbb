// Stand-in for the host platform's BeforeClickEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Raised before a click is handled; the source is the clicked control. Cancelling drops the click. */
public class BeforeClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
