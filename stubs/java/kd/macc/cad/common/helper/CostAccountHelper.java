// Stand-in for the shared cost library's CostAccountHelper.
package kd.macc.cad.common.helper;

import java.util.List;

public class CostAccountHelper {

    public static boolean isEnableMulFactory(Long costAccountId) {
        throw new UnsupportedOperationException("CostAccountHelper.isEnableMulFactory");
    }

    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        throw new UnsupportedOperationException("CostAccountHelper.getOrgUseStdCostAccount");
    }

    public static Long getMainCostAccount(Long orgId, String appNum) {
        throw new UnsupportedOperationException("CostAccountHelper.getMainCostAccount");
    }
}
