// Stand-in for the host platform's EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry; row and hyperlink clicks reach the listeners added here. */
public class EntryGrid extends Control {

    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        throw new UnsupportedOperationException("EntryGrid.getSelectRows");
    }

    public void selectRows(int row) {
        throw new UnsupportedOperationException("EntryGrid.selectRows");
    }
}
