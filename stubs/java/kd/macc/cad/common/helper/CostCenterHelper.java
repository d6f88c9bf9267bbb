// Stand-in for the shared cost library's CostCenterHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Cost-center filters (on bos_costcenter) for an accounting org. When the org keeps several factories,
 * production orgs given narrow them to the cost centers mapped to those orgs (OrgHelper.getCenterIdsByManuOrgIds).
 */
public class CostCenterHelper {

    public static QFilter getCostCenterFilter(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        List<Long> manuOrgs = manuOrgIds == null ? new ArrayList<>()
                : manuOrgIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toList());
        if (!manuOrgs.isEmpty() && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            filter.and(new QFilter("id", "in", OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs, appId)));
        }
        return filter;
    }

    public static QFilter getCostCenterByMultFactoryForList(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        return getCostCenterFilter(orgId, manuOrgIds, appId, entity);
    }
}
