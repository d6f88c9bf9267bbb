/*
 * Rounds each group's allocated amounts and quantities, then adds the rounding remainder to one
 * row so the group still sums to its totals. The totals baseqty and amount, and the quantity
 * precision matprecision, are read from the first row; amtprecision comes from the constructor.
 * Every row is copied to an Object[] in rowmeta order, then numbered, rounded and subtracted from
 * the totals. What is left goes to the row with the largest value.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.common.utils.BigDecimalUtils;

/**
 * 物料分摊算法
 * 按精度舍入分摊金额和数量，尾差计入分摊值最大的一行
 *
 */
public class MatAllocFunction    extends ReduceGroupFunction  {
	private final RowMeta rowmeta;
	private final int amtprecision;
	public MatAllocFunction(RowMeta rowmeta,int amtprecision){
		this.rowmeta=rowmeta;
		this.amtprecision=amtprecision;
	}
	@Override
	public Iterator<Object[]> reduce(Iterator<Row> it) {
		List<Object[]> objs = new ArrayList<>(10);
		
		BigDecimal baseqty = null;
		BigDecimal amount = null;
		Integer matprecision =null;
		Row row;
		while (it.hasNext()) {
			row =  it.next();
			// Totals come from the first row only; null totals count as zero, and a null
			// matprecision rounds quantities to whole units.
			if (baseqty == null) {
				baseqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("baseqty"));
				amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("amount"));
				matprecision = row.getInteger("matprecision");
				if(matprecision==null){
					matprecision=0;
				}
			}

			int nfield = rowmeta.getFieldCount();
			Object[] obj = new Object[nfield];
			for (int i = 0; i < nfield; i++) {
				obj[i] = row.get(i);
			}
			objs.add(obj);
		}
		if (objs.isEmpty()) {
			return Collections.emptyIterator();
		}
		int i_value = rowmeta.getFieldIndex("value");
		int i_allocamount = rowmeta.getFieldIndex("allocamount");
		int i_allocqty = rowmeta.getFieldIndex("allocqty");
		int i_seq = rowmeta.getFieldIndex("seq");
		Object[] maxRow = null;
		int seq = 1;
		for (Object[] row1 : objs) {
			BigDecimal value = (BigDecimal) row1[i_value];
			// Only a strictly greater value replaces maxRow, so ties keep the earliest row.
			if (maxRow == null ) {
				maxRow = row1;
			}else if(value.compareTo((BigDecimal) maxRow[i_value])>0){
				maxRow = row1;
			}
			row1[i_seq] = seq++;
			row1[i_value] = value.setScale(10,RoundingMode.HALF_UP);
			BigDecimal allocamount = (BigDecimal) row1[i_allocamount];
			BigDecimal roundedAllocamount = allocamount.setScale(amtprecision,
					RoundingMode.HALF_UP);
			row1[i_allocamount] = roundedAllocamount;
			amount = amount.subtract(roundedAllocamount);
			BigDecimal allocqty = (BigDecimal) row1[i_allocqty];
			BigDecimal roundedAllocqty = allocqty.setScale(matprecision,RoundingMode.HALF_UP);
			row1[i_allocqty] = roundedAllocqty;
			baseqty = baseqty.subtract(roundedAllocqty);
		}
		// For example, an amount of 10.00 split into three allocamounts of 3.3333 with
		// amtprecision 2 rounds each to 3.33. The 0.01 left over is added to maxRow, giving 3.34.
		if (amount.compareTo(BigDecimal.ZERO)!=0&&maxRow!=null) {
			maxRow[i_allocamount] = ((BigDecimal)maxRow[i_allocamount]).add(amount);
		}
		if (baseqty.compareTo(BigDecimal.ZERO)!=0&&maxRow!=null) {
			maxRow[i_allocqty] = ((BigDecimal)maxRow[i_allocqty]).add(baseqty);
		}
		return objs.iterator();
	}
	@Override
	public RowMeta getResultRowMeta() {
		return rowmeta;
	}

}
