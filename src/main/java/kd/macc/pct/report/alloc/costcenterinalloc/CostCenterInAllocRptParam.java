/*
 * Serializable holder for the query parameters of the in-cost-center allocation report.
 * CostCenterInAllocRptQueryPlugin reads it from the report context, where it is stored under this
 * class's name. That plugin uses the organization, account, period, cost center, element and
 * sub-element selections as filters, and uses the organization and the project split flag to
 * choose columns.
 */
package kd.macc.pct.report.alloc.costcenterinalloc;

import java.io.Serializable;
import java.util.List;

public class CostCenterInAllocRptParam implements Serializable {

    /**
     * Fixed so that serialized instances remain compatible as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 成本组织
     */
    private Long orgId;

    /**
     * 成本核算账簿
     */
    private Long costAccountId;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 会计期间（多选）
     */
    private List<Long> periodIds;

    /**
     * 利润中心（多选）
     */
    private List<Long> profitCenterIds;

    /**
     * 成本中心（多选）
     */
    private List<Long> costCenterIds;

    /**
     * 成本要素（多选）
     */
    private List<Long> elementIds;

    /**
     * 成本要素明细（多选）
     */
    private List<Long> subelementIds;

    /**
     * 拆分到项目
     */
    private Boolean dividedetail;

    /**
     * 合并相同报表项目
     */
    private Boolean mergesame;

    /**
     * 实体标识
     */
    private String entityId;

    // ========== Getter/Setter ==========
    public Long getOrgId() {
        // Used both for the profit center check and, together with costAccountId, for the
        // organization filter; that filter is skipped if either id is null.
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * A null or empty list adds no period filter, so all periods are queried.
     */
    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getProfitCenterIds() {
        return profitCenterIds;
    }

    public void setProfitCenterIds(List<Long> profitCenterIds) {
        this.profitCenterIds = profitCenterIds;
    }

    /**
     * A null or empty list adds no cost center filter.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * Element and sub-element lists follow the same rule: null or empty means no restriction.
     */
    public List<Long> getElementIds() {
        return elementIds;
    }

    public void setElementIds(List<Long> elementIds) {
        this.elementIds = elementIds;
    }

    public List<Long> getSubelementIds() {
        return subelementIds;
    }

    public void setSubelementIds(List<Long> subelementIds) {
        this.subelementIds = subelementIds;
    }

    /**
     * The query plugin unboxes this value in an if statement, so it must be set whenever a
     * parameter object is present.
     */
    public Boolean getDividedetail() {
        return dividedetail;
    }

    public void setDividedetail(Boolean dividedetail) {
        this.dividedetail = dividedetail;
    }

    public Boolean getMergesame() {
        return mergesame;
    }

    public void setMergesame(Boolean mergesame) {
        this.mergesame = mergesame;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
