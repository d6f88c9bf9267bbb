// Stand-in for the host platform's FilterCondition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Conditions entered in a filter grid, one entry per row. */
public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }
}
