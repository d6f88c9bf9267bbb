// Stand-in for the shared cost library's MaccBizMetricsServiceHelper.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

public class MaccBizMetricsServiceHelper {

    /** Records a business metric with the platform's metrics service. */
    public static void record(String appId, String formId, String metricKey, Date time, Map<String, String> labels,
            long elapsed) {
        throw new UnsupportedOperationException("MaccBizMetricsServiceHelper.record");
    }
}
