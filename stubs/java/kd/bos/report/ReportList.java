// Stand-in for the host platform's ReportList.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of a report: the rows of the last query; hyperlink clicks reach the listeners added here. */
public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The hyperlink listeners, for the form runtime that fires the clicks. */
    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    /** Shows the rows of a query (the form runtime calls it). */
    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public IReportListModel getReportModel() {
        DynamicObjectCollection shown = rows;
        return rowIndex -> rowIndex < 0 || rowIndex >= shown.size() ? null : shown.get(rowIndex);
    }
}
