// Stand-in for the host platform's OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.List;

/** Org units and their functions ("10" accounting, "04" production, ...). */
public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.checkOrgFunction");
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.filterOrgDuty");
    }

    public static List<Long> getAllOrg(String orgFunction) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllOrg");
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId,
            boolean includeSelf) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllToOrg");
    }
}
