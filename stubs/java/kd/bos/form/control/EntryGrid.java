// Stand-in for the host platform's EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid of an entry (its key is the entry key); row and hyperlink clicks reach the listeners
 * added here. Selecting a row also makes it the entry's current row in the data model.
 */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private volatile int[] selectedRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The row click listeners, for the form runtime that fires the clicks. */
    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The hyperlink click listeners, for the form runtime that fires the clicks. */
    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public void selectRows(int row) {
        selectedRows = new int[]{row};
        focus(row);
    }

    /** Selects several rows (harness); the first becomes the current row. */
    public void selectRows(int[] rows) {
        selectedRows = rows.clone();
        if (rows.length > 0) {
            focus(rows[0]);
        }
    }

    private void focus(int row) {
        if (getView() == null) {
            return;
        }
        IDataModel model = getView().getModel();
        if (model instanceof kd.bos.host.form.DataModel) {
            ((kd.bos.host.form.DataModel) model).setEntryCurrentRowIndex(getKey(), row);
        }
    }
}
