// Stand-in for the host platform's CustomControl.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom front-end control fed with a data string (JSON). */
public class CustomControl extends Control {

    private volatile String data;

    /**
     * This stub only keeps the string in a field and nothing reads it back, whereas the platform's
     * CustomControl passes the data on to the custom control shown on the client.
     */
    public void setData(String data) {
        this.data = data;
    }
}
