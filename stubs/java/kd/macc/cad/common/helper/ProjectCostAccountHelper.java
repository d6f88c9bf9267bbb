// Stand-in for the shared cost library's ProjectCostAccountHelper.
package kd.macc.cad.common.helper;

import java.util.List;

public class ProjectCostAccountHelper {

    /** Cost accounts of the org whose initialization is finished. */
    public static List<Long> getInitializedCostAccountList(Long orgId, String appNum) {
        throw new UnsupportedOperationException("ProjectCostAccountHelper.getInitializedCostAccountList");
    }
}
