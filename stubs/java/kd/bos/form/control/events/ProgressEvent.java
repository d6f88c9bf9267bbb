// Stand-in for the host platform's ProgressEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A progress bar tick; the listener sets the progress to show. */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
