// Stand-in for the host platform's CreateColumnEvent.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/** Raised after a report built its columns; callers change the columns in place. */
public class CreateColumnEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<AbstractReportColumn> columns;
    private final Object selectedObj;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, Object selectedObj) {
        super(source);
        this.columns = columns;
        this.selectedObj = selectedObj;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }
}
