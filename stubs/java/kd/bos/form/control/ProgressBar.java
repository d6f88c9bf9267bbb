// Stand-in for the host platform's ProgressBar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/** A progress bar; once started, its ticks reach the progress listeners. */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private volatile boolean started;
    private volatile int percent;
    private volatile String text;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    /** The progress listeners, for the form runtime that fires the ticks. */
    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** Starts the ticks; the in-process host ticks when the harness calls the view's progressTick. */
    public void start() {
        started = true;
    }
}
