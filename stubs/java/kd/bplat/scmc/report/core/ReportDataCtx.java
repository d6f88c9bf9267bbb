// Stand-in for the report framework's ReportDataCtx.
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

// Per-query state shared by the report framework and the data handles.
public class ReportDataCtx {

    // Filled by the framework from the report's custom parameters.
    private final Map<String, Object> params = new HashMap<>();
    private final Set<String> showKeyCols = new LinkedHashSet<>();
    private final Set<String> showQtyCols = new LinkedHashSet<>();
    private List<QFilter> fixedFs;
    private List<?> groupPlans;

    public Object getParam(String key) {
        return params.get(key);
    }

    void putParams(Map<String, Object> values) {
        params.putAll(values);
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    // May be null when no fixed filter was set.
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    List<?> getGroupPlans() {
        return groupPlans;
    }

    public void setGroupPlans(List<?> groupPlans) {
        this.groupPlans = groupPlans;
    }
}
