// Stand-in for the host platform's BillList.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.form.ListView;

/** The grid of a bill list. Its rows and selection live in the list view of the form runtime. */
public class BillList extends Control {

    private ListView listView() {
        if (!(getView() instanceof ListView)) {
            throw new IllegalStateException("BillList " + getKey() + " is not on a list view");
        }
        return (ListView) getView();
    }

    /** A copy of the selected rows. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(listView().getSelection());
        return rows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listView().getAllRows();
    }

    public void clearSelection() {
        listView().getSelection().clear();
    }

    public void refresh() {
        listView().refresh();
    }

    public void setCellFieldValue(String fieldKey, int rowKey, Object value) {
        listView().getRows().get(rowKey).set(fieldKey, value);
    }

    /** Key of the entry the list shows rows of ("" for a list of bills). */
    public String getEntryEntity() {
        return listView().getMeta().getListEntry();
    }
}
