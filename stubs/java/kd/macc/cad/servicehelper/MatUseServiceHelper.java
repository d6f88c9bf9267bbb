// Stand-in for the shared cost library's MatUseServiceHelper.
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class MatUseServiceHelper {

    /** Imports material use into allocation bills; returns type/msg/colReportId entries. */
    public static Map<String, String> importMatUse(Object context, Long orgId, Long costAccountId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appNum, String entity, String progressId) {
        throw new UnsupportedOperationException("MatUseServiceHelper.importMatUse");
    }
}
