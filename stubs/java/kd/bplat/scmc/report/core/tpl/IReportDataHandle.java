// Stand-in for the report framework's IReportDataHandle.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.core.ReportDataCtx;

// Hooks a report plug-in gives the report framework, called in this order while a query runs.
public interface IReportDataHandle {

    void setupCtx(ReportDataCtx ctx);

    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }

    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }
}
