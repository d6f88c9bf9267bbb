// Stand-in for the host platform's BeforeItemClickEvent.
package kd.bos.form.control.events;

/** Raised before a toolbar item click is handled. Cancelling drops the click. */
public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
