// Stand-in for the host platform's FilterBuilder.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a FilterCondition into QFilters for an entity; buildFilter must run first. */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter");
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
