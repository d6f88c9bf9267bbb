// Stand-in for the host platform's IReportView.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** An open report form; the form runtime implements it. */
public interface IReportView extends IFormView {

    /** Parameter of the query being verified or run. */
    ReportQueryParam getQueryParam();
}
