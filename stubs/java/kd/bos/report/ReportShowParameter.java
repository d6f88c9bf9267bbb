// Stand-in for the host platform's ReportShowParameter.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Show parameter of a report form: its query parameter and whether the right check is passed. */
public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;
    private boolean hasRight;

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
