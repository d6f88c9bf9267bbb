// Stand-in for the host platform's ClickListener.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives clicks of buttons, labels and fields; both hooks do nothing by default. */
public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
