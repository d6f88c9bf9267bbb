// Stand-in for the shared cost library's MaccBizMetricsServiceHelper.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MaccBizMetricsServiceHelper {

    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    /** Records a business metric: the host keeps no metrics store, so the metric goes to the log. */
    public static void record(String appId, String formId, String metricKey, Date time, Map<String, String> labels,
            long elapsed) {
        logger.info("metric {} {} {} at {}: {} ({} ms)", appId, formId, metricKey, time, labels, elapsed);
    }
}
