/*
 * A serializable value holder carrying the inputs for one cost object's final result: its project
 * and WBS ids, the last calculated period and cost ids, currency and exchange-rate data, a carry
 * method, revenue, contract and carryover amounts, and an amount scale. It has no logic. Every
 * field is a plain getter/setter pair with no validation or dirty tracking.
 */
package kd.macc.pct.algox.cost.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class PctResultFinalResultVO implements Serializable {

	/**
	 * Fixed so that serialized instances stay compatible while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The boxed Long and BigDecimal fields stay null until set, so callers must tell an unset
	 * value from zero themselves.
	 */
	private Long costobjectId;
	private Long projectId;
	private Long wbsId;
	private Long lastCalcPeriodId;
	private Long lastCalcCostId;
	private Long projectcny;// 项目币
	private Long exratetable;
	private BigDecimal exchrate;
	private String costcarrymethod;
	private BigDecimal revenueConfirmAmount;
	private BigDecimal contractAmount;
	private BigDecimal carryoverRate;
	/**
	 * A primitive int, so unlike the boxed fields it reads 0 when never set, which looks the same
	 * as a real scale of zero.
	 */
	private int cnyAmtScale;// 项目币精度
	private String costobjectNumber;

	public Long getCostobjectId() {
		return costobjectId;
	}

	public void setCostobjectId(Long costobjectId) {
		this.costobjectId = costobjectId;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getWbsId() {
		return wbsId;
	}

	public void setWbsId(Long wbsId) {
		this.wbsId = wbsId;
	}

	public Long getLastCalcPeriodId() {
		return lastCalcPeriodId;
	}

	public void setLastCalcPeriodId(Long lastCalcPeriodId) {
		this.lastCalcPeriodId = lastCalcPeriodId;
	}

	public Long getLastCalcCostId() {
		return lastCalcCostId;
	}

	public void setLastCalcCostId(Long lastCalcCostId) {
		this.lastCalcCostId = lastCalcCostId;
	}

	public Long getProjectcny() {
		return projectcny;
	}

	public void setProjectcny(Long projectcny) {
		this.projectcny = projectcny;
	}

	public Long getExratetable() {
		return exratetable;
	}

	public void setExratetable(Long exratetable) {
		this.exratetable = exratetable;
	}

	public BigDecimal getExchrate() {
		return exchrate;
	}

	public void setExchrate(BigDecimal exchrate) {
		this.exchrate = exchrate;
	}

	public String getCostcarrymethod() {
		return costcarrymethod;
	}

	public void setCostcarrymethod(String costcarrymethod) {
		this.costcarrymethod = costcarrymethod;
	}

	public BigDecimal getRevenueConfirmAmount() {
		return revenueConfirmAmount;
	}

	public void setRevenueConfirmAmount(BigDecimal revenueConfirmAmount) {
		this.revenueConfirmAmount = revenueConfirmAmount;
	}

	public BigDecimal getContractAmount() {
		return contractAmount;
	}

	public void setContractAmount(BigDecimal contractAmount) {
		this.contractAmount = contractAmount;
	}

	public BigDecimal getCarryoverRate() {
		return carryoverRate;
	}

	public void setCarryoverRate(BigDecimal carryoverRate) {
		this.carryoverRate = carryoverRate;
	}

	public int getCnyAmtScale() {
		return cnyAmtScale;
	}

	public void setCnyAmtScale(int cnyAmtScale) {
		this.cnyAmtScale = cnyAmtScale;
	}

	public String getCostobjectNumber() {
		return costobjectNumber;
	}

	public void setCostobjectNumber(String costobjectNumber) {
		this.costobjectNumber = costobjectNumber;
	}

}
