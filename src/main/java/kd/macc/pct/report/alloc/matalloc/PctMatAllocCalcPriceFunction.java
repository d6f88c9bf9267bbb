/*
 * Fills the price field of each row with amount divided by qty, rounded half-up to the configured
 * number of decimals, and leaves the row meta unchanged.
 */
package kd.macc.pct.report.alloc.matalloc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 计算单价<br/>
 *
 */
public class PctMatAllocCalcPriceFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private int pricePrecision;
	
	public PctMatAllocCalcPriceFunction(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		// If price, amount or qty is missing from the row meta, the row is returned untouched.
		int priceIndex = sourceRowMeta.getFieldIndex("price", false);
		int amountIndex = sourceRowMeta.getFieldIndex("amount", false);
		int qtyIndex = sourceRowMeta.getFieldIndex("qty", false);
		if(priceIndex >= 0 && amountIndex >= 0 && qtyIndex >= 0) {
			BigDecimal amount = row.getBigDecimal(amountIndex);
			BigDecimal qty = row.getBigDecimal(qtyIndex);
			if(amount == null) {
				amount = BigDecimal.ZERO;
			}
			if(qty == null) {
				qty = BigDecimal.ZERO;
			}
			// A null amount or qty counts as zero, and zero on either side gives price zero, which
			// also avoids dividing by zero.
			if(qty.compareTo(BigDecimal.ZERO) == 0 || amount.compareTo(BigDecimal.ZERO) == 0) {
				row.set(priceIndex, BigDecimal.ZERO);
			}else {
				// Amount 100, qty 3 and precision 4 give 33.3333.
				row.set(priceIndex, amount.divide(qty, this.pricePrecision, RoundingMode.HALF_UP));
			}
		}
		return row;
	}

}
