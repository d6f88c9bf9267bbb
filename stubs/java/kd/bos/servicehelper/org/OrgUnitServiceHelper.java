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

    /**
     * The orgs with the function toViewType related to an org with the function fromViewType
     * (bos_org_biz_relation fromorg -> toorg: those that delegate to it), by number; the org itself first
     * when includeSelf and it has the function toViewType.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId,
            boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (!checkOrgFunction(orgId, fromViewType)) {
            return result;
        }
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            result.add(orgId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg.id org",
                new QFilter[]{new QFilter("toorg", "=", orgId), functionFilter(toViewType, "fromorg.")}, "fromorg.number")) {
            if (!result.contains(row.getLong("org"))) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }

    // orgfunctions is a multi-combo, stored ",10,04," style.
    private static QFilter functionFilter(String orgFunction) {
        return functionFilter(orgFunction, "");
    }

    private static QFilter functionFilter(String orgFunction, String path) {
        return new QFilter(path + "orgfunctions", "like", "%," + orgFunction + ",%");
    }
}
