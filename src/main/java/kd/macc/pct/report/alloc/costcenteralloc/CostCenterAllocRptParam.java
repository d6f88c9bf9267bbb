/*
 * Holds the filter values for the cost center allocation report query as a serializable bean.
 * Every field has a plain getter and setter with no checks, so unset filters stay null.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import java.io.Serializable;
import java.util.List;

/**
 * 成本中心分配表查询参数
 */
public class CostCenterAllocRptParam implements Serializable {
    /**
     * Explicit serialization version, rather than one computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    private Long periodId;
    /**
     * The list setters store the given reference as is, so later changes to the caller's list show
     * up here.
     */
    private List<Long> manuOrgIds;
    private List<Long> costCenterIds;
    private List<Long> expenseItemIds;
    private List<Long> benefCostCenterIds;
    /**
     * Kept as a String, unlike the Long ids above.
     */
    private String entityId;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }

    public Long getCostAccountId() { return costAccountId; }
    public void setCostAccountId(Long costAccountId) { this.costAccountId = costAccountId; }

    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }

    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }

    public List<Long> getManuOrgIds() { return manuOrgIds; }
    public void setManuOrgIds(List<Long> manuOrgIds) { this.manuOrgIds = manuOrgIds; }

    public List<Long> getCostCenterIds() { return costCenterIds; }
    public void setCostCenterIds(List<Long> costCenterIds) { this.costCenterIds = costCenterIds; }

    public List<Long> getExpenseItemIds() { return expenseItemIds; }
    public void setExpenseItemIds(List<Long> expenseItemIds) { this.expenseItemIds = expenseItemIds; }

    public List<Long> getBenefCostCenterIds() { return benefCostCenterIds; }
    public void setBenefCostCenterIds(List<Long> benefCostCenterIds) {
        this.benefCostCenterIds = benefCostCenterIds;
    }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
