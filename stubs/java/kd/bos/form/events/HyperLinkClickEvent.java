// Stand-in for the host platform's HyperLinkClickEvent.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink cell: the field and the row; the source is the grid or report list. */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
