/*
 * Serializable bean holding the report's filter choices and its price precision; the query plugin
 * reads it back from the report context. A field the plugin finds empty adds no filter, so unset
 * fields leave the query unrestricted on that dimension.
 */
package kd.macc.pct.report.alloc.matalloc;

import java.io.Serializable;
import java.util.List;

/**
 * 物料费用分配表报表参数<br/>
 *
 */
public class PctMatAllocRptParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long orgId;
	private Long costAccountId;
	private Long currencyId;
	/**
	 * Begin and end are inclusive bounds on period id: begin 5 and end 8 keep periods 5 through 8,
	 * and either may be left unset for an open end.
	 */
	private Long beginPeriodId;
	private Long endPeriodId;
	/**
	 * List fields become in-filters, and an empty list adds no filter rather than matching
	 * nothing.
	 */
	private List<Long> costCenterIds;
	private List<Long> costObjectIds;
	private List<Long> projectIds;
	private List<Long> wbsIds;
	/**
	 * Comma-separated bill numbers, split on commas with no trimming, so "A, B" yields "A" and "
	 * B".
	 */
	private String matAllocBillnos;
	private List<Long> materialIds;
	/**
	 * When false, the plugin keeps only rows whose posttype is REAL.
	 */
	private boolean includeStatistical;
	/**
	 * Decimal places for the computed unit price, rounded half-up.
	 */
	private int pricePrecision;
	
	public PctMatAllocRptParam() {
		this.includeStatistical = false;//默认不包含统计分录
		this.pricePrecision = 4;
	}
	
	
	public Long getOrgId() {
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
	
	public Long getBeginPeriodId() {
		return beginPeriodId;
	}
	
	public void setBeginPeriodId(Long beginPeriodId) {
		this.beginPeriodId = beginPeriodId;
	}
	
	public Long getEndPeriodId() {
		return endPeriodId;
	}
	
	public void setEndPeriodId(Long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}
	
	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}
	
	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}
	
	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}
	
	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}
	
	public List<Long> getProjectIds() {
		return projectIds;
	}
	
	public void setProjectIds(List<Long> projectIds) {
		this.projectIds = projectIds;
	}
	
	public List<Long> getWbsIds() {
		return wbsIds;
	}
	
	public void setWbsIds(List<Long> wbsIds) {
		this.wbsIds = wbsIds;
	}
	
	public String getMatAllocBillnos() {
		return matAllocBillnos;
	}
	
	public void setMatAllocBillnos(String matAllocBillnos) {
		this.matAllocBillnos = matAllocBillnos;
	}
	
	public List<Long> getMaterialIds() {
		return materialIds;
	}
	
	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}
	
	public boolean isIncludeStatistical() {
		return includeStatistical;
	}
	
	public void setIncludeStatistical(boolean includeStatistical) {
		this.includeStatistical = includeStatistical;
	}
	
	public int getPricePrecision() {
		return pricePrecision;
	}
	
	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	
	
	
	
}
