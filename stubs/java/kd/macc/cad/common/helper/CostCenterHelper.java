// Stand-in for the shared cost library's CostCenterHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Cost-center filters for an accounting org (needs org and permission data). */
public class CostCenterHelper {

    public static QFilter getCostCenterFilter(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        throw new UnsupportedOperationException("CostCenterHelper.getCostCenterFilter");
    }

    public static QFilter getCostCenterByMultFactoryForList(long orgId, List<Long> manuOrgIds, String appId, String entity) {
        throw new UnsupportedOperationException("CostCenterHelper.getCostCenterByMultFactoryForList");
    }
}
