/*
 * Serializable value holder for the organisation, cost account and currency ids of a cost object,
 * plus a project currency and two rate table ids. Every field can be left null; the three-argument
 * constructor fills only org, cost account and currency.
 */
package kd.macc.pct.algox.calc;

import java.io.Serializable;

public class CostObjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Long orgId;
	
	private Long costaccountId;
	
	private Long currencyId;
	
	private Long projectCurrencyId;
	
	private Long ratetableId;
	
	private Long projectRatetableId;
	
	public CostObjectInfo() {
		super();
	}

	/**
	 * The project currency and both rate table ids stay null until their setters are called.
	 */
	public CostObjectInfo(Long orgId, Long costaccountId, Long currencyId) {
		super();
		this.orgId = orgId;
		this.costaccountId = costaccountId;
		this.currencyId = currencyId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getProjectCurrencyId() {
		return projectCurrencyId;
	}

	public void setProjectCurrencyId(Long projectCurrencyId) {
		this.projectCurrencyId = projectCurrencyId;
	}

	public Long getRatetableId() {
		return ratetableId;
	}

	public void setRatetableId(Long ratetableId) {
		this.ratetableId = ratetableId;
	}

	public Long getProjectRatetableId() {
		return projectRatetableId;
	}

	public void setProjectRatetableId(Long projectRatetableId) {
		this.projectRatetableId = projectRatetableId;
	}
	
}
