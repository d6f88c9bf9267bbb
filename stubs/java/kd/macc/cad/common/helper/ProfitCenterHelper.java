// Stand-in for the shared cost library's ProfitCenterHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

public class ProfitCenterHelper {

    public static boolean isEnableProfitCenter(Long orgId) {
        throw new UnsupportedOperationException("ProfitCenterHelper.isEnableProfitCenter");
    }

    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        throw new UnsupportedOperationException("ProfitCenterHelper.isProfitCenterCostAccount");
    }

    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> groupIds) {
        throw new UnsupportedOperationException("ProfitCenterHelper.getProfitCenterIdsByGroup");
    }
}
