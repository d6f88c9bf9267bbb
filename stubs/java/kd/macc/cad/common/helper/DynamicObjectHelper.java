// Stand-in for the shared cost library's DynamicObjectHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectHelper {

    /** The field's value of every row, as a Long. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** The field's value of every row. */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }
}
