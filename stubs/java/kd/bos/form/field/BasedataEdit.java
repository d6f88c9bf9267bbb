// Stand-in for the host platform's BasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** The edit control of a reference field; before its lookup list opens, the F7 listeners run. */
public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private boolean mustInput;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The F7 listeners, for the form runtime that fires beforeF7Select. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
