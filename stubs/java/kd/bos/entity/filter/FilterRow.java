// Stand-in for the host platform's row of a FilterCondition.
package kd.bos.entity.filter;

import java.util.Arrays;
import java.util.List;

/**
 * One row of a filter grid: a field of the grid's entity, a compare type ("equals": one of the
 * values, "contains": holds the text), the values entered and how the row joins the rows before it
 * ("and" / "or").
 */
public class FilterRow {

    private final String logic;
    private final String fieldName;
    private final String compareType;
    private final List<Object> values;

    public FilterRow(String logic, String fieldName, String compareType, Object... values) {
        this.logic = logic;
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.values = Arrays.asList(values);
    }

    public String getLogic() {
        return logic;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValues() {
        return values;
    }
}
