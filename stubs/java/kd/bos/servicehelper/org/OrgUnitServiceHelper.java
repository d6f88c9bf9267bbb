// Stand-in for the host platform's OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Org units and their functions ("10" accounting, "04" production, ...), kept in bos_org.orgfunctions. */
public class OrgUnitServiceHelper {

    /** Whether the org has the function. */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", orgId), functionFilter(orgFunction)});
    }

    /** The given orgs that have the function, in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> withDuty = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", orgIds), functionFilter(orgFunction)})) {
            withDuty.add(row.getLong("id"));
        }
        for (Long id : orgIds) {
            if (id != null && withDuty.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** Every org that has the function, by number. */
    public static List<Long> getAllOrg(String orgFunction) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{functionFilter(orgFunction)}, "number")) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId,
            boolean includeSelf) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllToOrg");
    }

    // orgfunctions is a multi-combo, stored ",10,04," style.
    private static QFilter functionFilter(String orgFunction) {
        return new QFilter("orgfunctions", "like", "%," + orgFunction + ",%");
    }
}
