package kd.macc.pct.formplugin.base;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * 核算组织、成本账簿、成本中心列表基类
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

    /**
     * 是否默认选中成本账簿
     */
    protected Boolean isCostAccountDef = Boolean.TRUE;

    /**
     * 页面缓存中所选的成本中心，未选时为null
     */
    protected List<Object> getCostCenterCache() {
        List<Object> costCenters = getCacheList(COSTCENTER_FIELD);
        if (costCenters == null) {
            return null;
        }
        return costCenters.stream().map(id -> (Object) Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    /**
     * 按成本中心过滤，未选成本中心时为null
     */
    protected QFilter getCostCenterFilter() {
        List<Object> costCenters = getCostCenterCache();
        if (costCenters == null || costCenters.isEmpty()) {
            return null;
        }
        return new QFilter(COSTCENTER_FIELD, "in", costCenters);
    }
}
