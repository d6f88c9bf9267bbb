// Stand-in for the host platform's ProgressBar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/** A progress bar; once started, its ticks reach the progress listeners. */
public class ProgressBar extends Control {

    protected final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void setPercent(int percent, String text) {
        throw new UnsupportedOperationException("ProgressBar.setPercent");
    }

    public void start() {
        throw new UnsupportedOperationException("ProgressBar.start");
    }
}
