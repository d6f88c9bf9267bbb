// Stand-in for the shared cost library's MfgFeeAllocBase.
package kd.macc.cad.business.feealloc;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

// Base of the fee-allocation services: standards lookup and shared bill updates.
public class MfgFeeAllocBase {

    // Dimensions every allocation bill carries as fixed fields, so no field check is needed.
    public static final Set<String> SYS_ALLOC_DIM = Set.of("projectnumber", "wbs", "profitcenter");

    // Between-cost-center standard rows: costcenter, expenseitem, manuorg, costdriver,
    // isrelatedwork, costdriverstatus, costdriverenable, unit, allocdim.
    public DataSet getMfgAllocStd(Long orgId, Long costAccountId, String type, String appnum, Long periodId) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getMfgAllocStd");
    }

    public DataSet getMfgAllocStd(Long orgId, String type, String appnum, Long periodId, Long costAccountId) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getMfgAllocStd");
    }

    // In-cost-center standard rows: the columns above plus flag.
    public DataSet getMfgAllocInnerStd(Long orgId, Long costAccountId, Set<Long> costCenterIds, String appnum,
            Long periodId) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getMfgAllocInnerStd");
    }

    // Cost centers (column costcenter) that have more than one standard.
    public DataSet getMulStandOnCostCenter(String appnum, Long orgId, Long costAccountId, String type,
            Set<Long> costCenterIds, String stdEntity, Long periodId) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getMulStandOnCostCenter");
    }

    // Message naming each cost center (%1$s) and expense item (%2$s) of the rows; each line is
    // also added to errorInfo.
    public String getCostcenterFeeTip(DataSet rows, String tips, Set<String> errorInfo) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getCostcenterFeeTip");
    }

    // Expense item id -> name.
    public Map<Long, String> getFeeMap(Set<Long> expenseItemIds) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.getFeeMap");
    }

    // Writes the group / corporate account fields on the entity's bills of the period.
    public void updateGroupOrCrop(String entity, Long orgId, Long costAccountId, Long periodId, Boolean eliminPrice,
            Boolean groupCostAccount) {
        throw new UnsupportedOperationException("MfgFeeAllocBase.updateGroupOrCrop");
    }
}
