// Stand-in for the shared cost library's ProfitCenterHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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

    /**
     * The profit centers of the accounting orgs, by number: orgs related to them (bos_org_biz_relation
     * fromorg -> toorg) that carry a profit center group (bos_org.profitcentergroup), one of the groups when given.
     */
    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> groupIds) {
        List<Long> ids = new ArrayList<>();
        QFilter groupFilter = groupIds == null || groupIds.isEmpty() ? new QFilter("fromorg.profitcentergroup", ">", 0L)
                : new QFilter("fromorg.profitcentergroup", "in", groupIds);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg.id org",
                new QFilter[]{new QFilter("toorg", "in", orgIds), groupFilter}, "fromorg.number")) {
            if (!ids.contains(row.getLong("org"))) {
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }
}
