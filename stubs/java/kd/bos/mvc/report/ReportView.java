// Stand-in for the host platform's ReportView.
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.host.form.FormMeta;
import kd.bos.host.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;

/** The report view of the form runtime: a form view with a filter panel, a report list and its query. */
public abstract class ReportView extends FormView implements IReportView {

    protected ReportView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    public abstract ReportFilter getCustomFilterContainer();
}
