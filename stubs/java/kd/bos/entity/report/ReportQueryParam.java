// Stand-in for the host platform's ReportQueryParam.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** Parameters of a report query: the filter values and custom parameters. */
public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
