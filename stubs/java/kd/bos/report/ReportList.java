// Stand-in for the host platform's ReportList.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of a report; hyperlink clicks reach the listeners added here. */
public class ReportList extends Control {

    protected final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public IReportListModel getReportModel() {
        throw new UnsupportedOperationException("ReportList.getReportModel");
    }
}
