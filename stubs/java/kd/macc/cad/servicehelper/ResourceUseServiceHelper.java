// Stand-in for the shared cost library's ResourceUseServiceHelper.
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class ResourceUseServiceHelper {

    /** Imports resource use into bills; returns type/msg/colReportId entries. */
    public static Map<String, String> importResourceUse(Object context, Long orgId, Long costAccountId,
            List<Long> costCenterIds, Object extra, String appId, String progressId) {
        throw new UnsupportedOperationException("ResourceUseServiceHelper.importResourceUse");
    }
}
