// Stand-in for the shared cost library's MfgfeeBillImportHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillImportHelper {

    /** Expense item id to its master id. */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseItemIds) {
        throw new UnsupportedOperationException("MfgfeeBillImportHelper.expenseitemIdToMasterId");
    }

    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
            Map<String, Object> params, String progressId) {
        throw new UnsupportedOperationException("MfgfeeBillImportHelper.importMfgFeeBillBySys");
    }
}
