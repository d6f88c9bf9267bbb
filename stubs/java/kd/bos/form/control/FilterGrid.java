// Stand-in for the host platform's FilterGrid.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/** A filter grid over the entity entityNumber; its state holds the entered condition. */
public class FilterGrid extends Control {

    private String entityNumber;
    private final FilterGridState filterGridState = new FilterGridState();
    private List<Map<String, Object>> filterColumns;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    /** The fields the grid offers (maps with "fieldName"); null until the form runtime sets them. */
    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** What the grid currently holds. */
    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
