// Stand-in for the host platform's ReportColumnGroup.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A header grouping child columns. */
public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
