// Stand-in for the host platform's AbstractReportListDataPlugin.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Query side of a list report. */
public abstract class AbstractReportListDataPlugin {

    /** selectedObj is the node picked in the report's tree, if any. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
