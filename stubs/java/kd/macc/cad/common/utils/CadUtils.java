// Stand-in for the shared cost library's CadUtils.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadUtils {

    /**
     * The cost centers chosen in the list filter field of that name (the search's "customfilter"
     * values) that belong to the accounting org; empty when none is chosen.
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String filterName, long orgId) {
        List<Long> chosen = new ArrayList<>();
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            for (Map<String, List<Object>> filter : customFilter) {
                List<Object> names = filter.get("FieldName");
                List<Object> values = filter.get("Value");
                if (names == null || names.isEmpty() || !filterName.equals(String.valueOf(names.get(0))) || values == null) {
                    continue;
                }
                for (Object v : values) {
                    if (v != null && String.valueOf(v).trim().matches("\\d+")) {
                        chosen.add(Long.valueOf(String.valueOf(v).trim()));
                    }
                }
            }
        }
        if (chosen.isEmpty()) {
            return chosen;
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{
                new QFilter("id", "in", chosen), new QFilter("accountorg", "=", orgId)})) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /** Renders the set as an SQL value list, e.g. "(1,2,3)". */
    public static String setToSql(Set<?> values) {
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        if (values != null) {
            for (Object v : values) {
                joiner.add(String.valueOf(v));
            }
        }
        return joiner.toString();
    }
}
