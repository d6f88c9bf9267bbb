// Stand-in for the host platform's DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry (or a query result): a list of DynamicObject. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    /** Appends a new blank row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
