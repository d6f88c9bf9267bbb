// Stand-in for the shared cost library's CadUtils.
package kd.macc.cad.common.utils;

import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.form.events.FilterContainerSearchClickArgs;

public class CadUtils {

    /** Cost centers chosen in the list filter field (needs the filter runtime). */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String filterName, long orgId) {
        throw new UnsupportedOperationException("CadUtils.getMultiCostCentersByFilterName");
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
