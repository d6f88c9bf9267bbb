// Stand-in for the host platform's FilterInfo.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Filter values of a report query, by field key. */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** Sets the value of a field, replacing an earlier value of the same field. */
    public void addFilterItem(String propName, Object value) {
        filterItems.removeIf(item -> item.getPropName().equals(propName));
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The value of a field, or null when the field has no filter item. */
    public Object getValue(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item.getValue();
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : value.toString();
    }

    /** False when the field is missing. */
    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
