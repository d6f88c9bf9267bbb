// Stand-in for the shared cost library's ProfitCenterHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterHelper {

    /** Whether the org accounts by profit center: one of its cost accounts enables profit centers. */
    public static boolean isEnableProfitCenter(Long orgId) {
        return orgId != null && orgId != 0L && QueryServiceHelper.exists("cal_bd_costaccount",
                new QFilter[]{new QFilter("calorg", "=", orgId), new QFilter("enableprofitcenter", "=", true)});
    }

    /** Whether the cost account accounts by profit center (cal_bd_costaccount.enableprofitcenter). */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        return costAccountId != null && costAccountId != 0L && QueryServiceHelper.exists("cal_bd_costaccount",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter("enableprofitcenter", "=", true)});
    }

    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> groupIds) {
        throw new UnsupportedOperationException("ProfitCenterHelper.getProfitCenterIdsByGroup");
    }
}
