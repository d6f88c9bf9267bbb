// Stand-in for the host platform's Toolbar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

/** A toolbar; item clicks reach the listeners added with addItemClickListener. */
public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The item click listeners, for the form runtime that fires the clicks. */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
