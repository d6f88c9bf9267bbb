// Stand-in for the shared cost library's CostObjectHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CostObjectHelper {

    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
            String appNum) {
        throw new UnsupportedOperationException("CostObjectHelper.getCostObjectRulesMap");
    }

    public static Set<Long> getCalDimensionIds(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
        throw new UnsupportedOperationException("CostObjectHelper.getCalDimensionIds");
    }
}
