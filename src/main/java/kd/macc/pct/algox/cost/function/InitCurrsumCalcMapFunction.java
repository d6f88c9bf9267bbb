/*
 * Sets the currsumamt and currsumcnyamt fields of each row to start amount plus consumed amount,
 * in transaction and CNY amounts. It writes into the incoming row and keeps the source row layout,
 * so both target fields must already exist in the input.
 */
package kd.macc.pct.algox.cost.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class InitCurrsumCalcMapFunction extends MapFunction{

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		BigDecimal startamt = getBigDecimal(row,"startamt");
		BigDecimal comsumamt = getBigDecimal(row,"comsumamt");
		BigDecimal startcnyamt = getBigDecimal(row,"startcnyamt");
		BigDecimal comsumcnyamt = getBigDecimal(row,"comsumcnyamt");
		row.set(sourceRowMeta.getFieldIndex("currsumamt"), startamt.add(comsumamt));
		row.set(sourceRowMeta.getFieldIndex("currsumcnyamt"), startcnyamt.add(comsumcnyamt));
		return row;
	}
	
	/**
	 * 避免空数值引发的问题
	 */
	private BigDecimal getBigDecimal(RowX row, String fieldName){
		// A null field reads as zero, so startamt 100 with a null comsumamt gives currsumamt 100.
		BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(fieldName));
		return val!=null?val:BigDecimal.ZERO;
	}
}
