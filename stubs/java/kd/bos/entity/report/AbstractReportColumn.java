// Stand-in for the host platform's AbstractReportColumn.
package kd.bos.entity.report;

/** A report column or a group of columns. */
public abstract class AbstractReportColumn {
}
