// Stand-in for the shared cost library's CostCenterHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Cost-center filters (on bos_costcenter) for an accounting org. Narrowing by production orgs
 * needs the cost-center/production-org map, which a later issue brings.
 */
public class CostCenterHelper {

    public static QFilter getCostCenterFilter(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        if (hasManuOrg(manuOrgIds)) {
            throw new UnsupportedOperationException("CostCenterHelper.getCostCenterFilter (production orgs)");
        }
        return new QFilter("accountorg", "=", orgId);
    }

    public static QFilter getCostCenterByMultFactoryForList(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        if (hasManuOrg(manuOrgIds)) {
            throw new UnsupportedOperationException("CostCenterHelper.getCostCenterByMultFactoryForList (production orgs)");
        }
        return new QFilter("accountorg", "=", orgId);
    }

    /** A production org given (id 0 stands for none). */
    private static boolean hasManuOrg(List<Long> manuOrgIds) {
        return manuOrgIds != null && manuOrgIds.stream().anyMatch(id -> id != null && id != 0L);
    }
}
