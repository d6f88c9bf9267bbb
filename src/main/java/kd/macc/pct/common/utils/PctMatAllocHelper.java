/*
 * Runs material allocation for a single bill. It packs the bill's org, cost account, period, cost
 * driver and allocation dimension into a call to the PctMatAllocService matAlloc business service.
 * The reported status is then folded into an AllocResult.
 */
package kd.macc.pct.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.output.AllocResult;

public class PctMatAllocHelper {

    private static final Log logger = LogFactory.getLog(PctMatAllocHelper.class);

    /**
     * Thin dispatch wrapper. The argument order orgId, costAccountId, periodId, bill ids, params
     * is what the service receives. The cast is unchecked, so a reply that is not a map fails with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> doAlloc(List<Long> toAllocBills, Long orgId, Long costAccountId, Long periodId,
                                               Map<String, Object> params) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "pct",
                "PctMatAllocService", "matAlloc", new Object[]{orgId, costAccountId, periodId, toAllocBills,
                        params});
        return result;
    }

    /**
     * The object must carry org, costaccount, period and costdriver references as well as
     * allocdim.
     */
    public static AllocResult matAlloc(DynamicObject dynamicObject){
        AllocResult result = new AllocResult();
        Long orgId = dynamicObject.getLong("org.id");
        Long costaccountId = dynamicObject.getLong("costaccount.id");
        Long periodId = dynamicObject.getLong("period.id");
        Long id = dynamicObject.getLong("id");
        Long costdriverId = dynamicObject.getLong("costdriver.id");
        String allocdim = dynamicObject.getString("allocdim");
        // Each map is keyed by bill id because the service takes a list of bills; a null allocdim
        // is sent as an empty string.
        Map<Long, Long> costdriverMap = new HashMap<>();
        costdriverMap.put(id, costdriverId);
        Map<Long, String> allocdimMap = new HashMap<>();
        allocdimMap.put(id, allocdim == null ? "" : allocdim);
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("costdriver", costdriverMap);
            params.put("allocdim", allocdimMap);
            params.put("status", "1");

            Map<String, Object> serviceResult = doAlloc(Collections.singletonList(id),orgId, costaccountId, periodId, params);
            // Only reportStatus "1" counts as success; a null reply or any other status marks the
            // report as containing errors.
            String reportStatus = serviceResult!=null?(String) serviceResult.get("reportStatus"):null;

            result.setReportContainError(!"1".equals(reportStatus));
            result.setSuccess("1".equals(reportStatus));
        } catch (Exception ex) {
            logger.error("分配出现异常", ex);
            result.setReportContainError(true);
            result.setSuccess(false);
        }
        return result;
    }
}
