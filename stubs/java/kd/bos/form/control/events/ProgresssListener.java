// Stand-in for the host platform's ProgresssListener.
package kd.bos.form.control.events;

/** Receives progress bar ticks. */
public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
