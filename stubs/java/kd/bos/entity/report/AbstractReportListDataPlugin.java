// Stand-in for the host platform's AbstractReportListDataPlugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** Query side of a list report. */
public abstract class AbstractReportListDataPlugin {

    private String formId;

    /** selectedObj is the node picked in the report's tree, if any. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The report form the plug-in queries for (the form runtime sets it). */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The report list's columns after the query ran; the base keeps those of the form. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
