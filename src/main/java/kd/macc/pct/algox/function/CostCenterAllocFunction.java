/*
 * Runs as a grouped reduce step that rounds each row's allocated amount and quantity, then pushes
 * the rounding residue onto one row so the group total is kept. The first row supplies the group's
 * total amount, total cost driver quantity and quantity precision, so these are expected to be the
 * same on every row of the group. Rows are copied into arrays, numbered and rounded in iteration
 * order. Any remaining amount or quantity is then added to the row with the largest value.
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

public class CostCenterAllocFunction extends ReduceGroupFunction {
    
    private final RowMeta rowmeta;
    // 金额精度
    private final int amtprecision;
    
    /**
     * amtprecision is the scale for allocamount and applies to every group; the quantity scale is
     * read from the data instead.
     */
    public CostCenterAllocFunction(RowMeta rowmeta, int amtprecision) {
        this.rowmeta = rowmeta;
        this.amtprecision = amtprecision;
    }
    
    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> objs = new ArrayList<>(10);
        BigDecimal baseqty = null;
        BigDecimal amount = null;
        Integer qtyprecision = null;
        while(iterator.hasNext()) {
            Row row = iterator.next();
            if(baseqty == null) {
                baseqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("costdriverqty"));
                amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("amount"));
                qtyprecision = row.getInteger("qtyprecision");
                // A missing qtyprecision means quantities are rounded to whole units.
                if(qtyprecision == null) qtyprecision = 0;
            }
            int fieldcount = rowmeta.getFieldCount();
            Object[] obj = new Object[fieldcount];
            for(int i=0;i<fieldcount;i++) obj[i] = row.get(i);
            objs.add(obj);
        }
        // Returning early on an empty group avoids reading totals that were never set.
        if(objs.isEmpty()) return Collections.emptyIterator();
        // 所有obj统计完成
        // 尾差分配给最大比率的对象
        int valueIndex = rowmeta.getFieldIndex("value");
        int allocamountIndex = rowmeta.getFieldIndex("allocamount");
        int allocqtyIndex = rowmeta.getFieldIndex("allocqty");
        int seqIndex = rowmeta.getFieldIndex("seq");
        Object[] maxRow = null;
        int seq = 1;
        for (Object[] row : objs) {
            // 找最大
            BigDecimal value = (BigDecimal)row[valueIndex];
            // The comparison is strictly greater, so on a tie the earliest row keeps the residue.
            if(maxRow == null || value.compareTo((BigDecimal)maxRow[valueIndex])>0) {
                maxRow = row;
            }
            // 设置seq
            row[seqIndex] = seq++;
            
            // 设置比率
            row[valueIndex] = value.setScale(10, RoundingMode.HALF_UP);

            // 处理金额精度，并从总金额中扣减
            BigDecimal allocamount = (BigDecimal)row[allocamountIndex];
            BigDecimal alcammt = allocamount.setScale(amtprecision, RoundingMode.HALF_UP);
            row[allocamountIndex] = alcammt;
            // amount ends as the total minus the sum of rounded shares. For example, a total of
            // 100 split as 33.3333 three times at scale 2 gives 33.33 each and leaves 0.01.
            amount = amount.subtract(alcammt);
            
            // 处理数量精度，并从基础数量中扣减
            BigDecimal allocqty = (BigDecimal)row[allocqtyIndex];
            BigDecimal alcmqty = allocqty.setScale(qtyprecision, RoundingMode.HALF_UP);
            row[allocqtyIndex] = alcmqty;
            baseqty = baseqty.subtract(alcmqty);
        }
        // The residue can be negative: a total of 100 split as 50.005 and 50.005 rounds to 50.01
        // each, so -0.02 is applied and the largest row becomes 49.99.
        if(amount.compareTo(BigDecimal.ZERO)!=0 && maxRow != null) {
            maxRow[allocamountIndex] = ((BigDecimal)maxRow[allocamountIndex]).add(amount);
        }
        // 数量尾差分配给最大比率的对象
        if(baseqty.compareTo(BigDecimal.ZERO)!=0 && maxRow != null) {
            maxRow[allocqtyIndex] = ((BigDecimal)maxRow[allocqtyIndex]).add(baseqty);
        }
        return objs.iterator();
    }

    /**
     * Only field values change, not the columns, so the input meta is returned unchanged.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowmeta;
    }
    
}
