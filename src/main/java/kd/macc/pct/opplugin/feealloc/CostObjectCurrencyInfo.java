/*
 * Immutable holder for a cost object's currency id, amount precision and exchange rate table id.
 * MatAllocConfirmPlugin builds it from the project or WBS fields and reads it when filling each
 * entry.
 */
package kd.macc.pct.opplugin.feealloc;

/**
 * @Description: 			成本核算对象物料分摊币种精度数据
 */
public class CostObjectCurrencyInfo {
	private final Long currency;
	/**
	 * Number of decimal places used when rounding project currency amounts half-up.
	 */
	private final Long amtPrecision;
	private final Long exrateTable;

	public CostObjectCurrencyInfo(Long currency, Long amtPrecision, Long exrateTable) {
		this.currency = currency;
		this.amtPrecision = amtPrecision;
		this.exrateTable = exrateTable;
	}

	public Long getCurrency() {
		return currency;
	}

	public Long getAmtPrecision() {
		return amtPrecision;
	}

	public Long getExrateTable() {
		return exrateTable;
	}
}
