// Stand-in for the host platform's ListSelectedRowCollection.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Selected rows of a list. Several rows (entry rows) may share one bill primary key. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** Distinct primary keys, in row order. */
    public Object[] getPrimaryKeyValues() {
        return firstRowPerBill().keySet().toArray();
    }

    /** One row per bill (the first row of each primary key), in row order. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(firstRowPerBill().values());
        return rows;
    }

    private Map<Object, ListSelectedRow> firstRowPerBill() {
        Map<Object, ListSelectedRow> map = new LinkedHashMap<>();
        for (ListSelectedRow row : this) {
            map.putIfAbsent(row.getPrimaryKeyValue(), row);
        }
        return map;
    }
}
