// Stand-in for the host platform's FilterGrid.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/** A filter grid over the entity entityNumber; its state holds the entered condition. */
public class FilterGrid extends Control {

    private String entityNumber;
    private final FilterGridState filterGridState = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public List<Map<String, Object>> getFilterColumns() {
        throw new UnsupportedOperationException("FilterGrid.getFilterColumns");
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        throw new UnsupportedOperationException("FilterGrid.setFilterColumns");
    }

    /** What the grid currently holds. */
    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
