/*
 * Carries one currency conversion entry: the source currency, the exchange-rate table it came
 * from, the rate to apply and the amount precision of the accounting currency. The constructor
 * fills all four values at once, and the setters can change them afterwards. It implements
 * Serializable so the entry can be serialized along with other data.
 */
package kd.macc.pct.report.calc.prjcost.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class CurrencyRateInfo implements Serializable {
	private Long currency;        // 源币别
	private Long exrateTable;     // 汇率表ID
	/**
	 * This is kept as a BigDecimal, so the rate is not rounded before use. Any rounding to
	 * amtprecision is left to whoever applies the rate.
	 */
	private BigDecimal rate;      // 换算汇率
	private Integer amtprecision; // 核算币精度
	
	public CurrencyRateInfo(Long currency, Long exrateTable, 
	                       BigDecimal rate, Integer amtprecision) {
	    this.currency = currency;
	    this.exrateTable = exrateTable;
	    this.rate = rate;
	    this.amtprecision = amtprecision;
	}

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(Long exrateTable) {
        this.exrateTable = exrateTable;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public Integer getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(Integer amtprecision) {
        this.amtprecision = amtprecision;
    }
}
