// Stand-in for the host platform's IReportListModel.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;

/** Rows shown by a report list. */
public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);
}
