// Stand-in for the host platform's FilterBuilder.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a FilterCondition into QFilters for an entity; buildFilter must run first. The rows give
 * one filter, each row joined to those before it by its logic (and binds before or).
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        QFilter filter = null;
        for (FilterRow row : filterCondition.getFilterRow()) {
            QFilter one = toQFilter(row);
            if (filter == null) {
                filter = one;
            } else if ("or".equals(row.getLogic())) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    private QFilter toQFilter(FilterRow row) {
        List<Object> values = row.getValues();
        // Only these two compare types are handled in this stub, and any other throws; the
        // platform's filter builder handles many more.
        switch (row.getCompareType()) {
            case "equals":
                return new QFilter(row.getFieldName(), "in", values);
            case "contains":
                return new QFilter(row.getFieldName(), "like", "%" + values.get(0) + "%");
            default:
                throw new IllegalArgumentException("Compare type '" + row.getCompareType() + "' of field "
                        + row.getFieldName() + " in a filter of " + entityType.getName());
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
