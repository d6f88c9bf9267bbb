// Stand-in for the host platform's BillList.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a bill list. Its rows and selection live in the form runtime. */
public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("BillList.getSelectedRows");
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        throw new UnsupportedOperationException("BillList.getCurrentListAllRowCollection");
    }

    public void clearSelection() {
        throw new UnsupportedOperationException("BillList.clearSelection");
    }

    public void refresh() {
        throw new UnsupportedOperationException("BillList.refresh");
    }

    public void setCellFieldValue(String fieldKey, int rowKey, Object value) {
        throw new UnsupportedOperationException("BillList.setCellFieldValue");
    }

    /** Key of the entry the list shows rows of. */
    public String getEntryEntity() {
        throw new UnsupportedOperationException("BillList.getEntryEntity");
    }
}
