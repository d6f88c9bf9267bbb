// Stand-in for the host platform's BillListHyperLinkClickEvent.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink click in a bill list, with the clicked row. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
