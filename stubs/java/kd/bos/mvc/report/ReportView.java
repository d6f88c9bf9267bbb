// Stand-in for the host platform's ReportView.
package kd.bos.mvc.report;

import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;

/** The report view of the form runtime. */
public abstract class ReportView implements IReportView {

    public abstract ReportFilter getCustomFilterContainer();
}
