/*
 * Passes every row of a group through unchanged, except that collectamt is set to zero on each row
 * whose non-empty billno already appeared earlier in the same group. Each bill number's amount is
 * therefore counted once. The set of seen numbers is local to one reduce call, so repeats across
 * different groups keep their amounts.
 */
package kd.macc.pct.report.alloc.costcenterinalloc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 相同单据号时将后续collectamt置零 ReduceGroupFunction 函数
 * <br/>
 *
 */
public class SameBillNoCollectamtFunction extends ReduceGroupFunctionWithCollector {
    
    private final RowMeta sourceRowMeta;
    
    public SameBillNoCollectamtFunction(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
    
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // 用于记录已处理的单据号
        Set<String> processedBillNos = new HashSet<>();
        
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String billNo = row.getString("billno");
            BigDecimal collectamt = row.getBigDecimal("collectamt");
            
            // 如果单据号不为空且已经存在，则将collectamt置零
            if (billNo != null && !billNo.isEmpty()) {
                // Rows with billno A, A, B and collectamt 10, 10, 5 come out as 10, 0, 5. Which A
                // row keeps its amount depends on iterator order, and rows with a null or empty
                // billno always keep theirs.
                if (processedBillNos.contains(billNo)) {
                    collectamt = BigDecimal.ZERO;
                } else {
                    processedBillNos.add(billNo);
                }
            }
            
            // 创建新的行数据
            Object[] values = new Object[sourceRowMeta.getFields().length];
            // Values are written in sourceRowMeta field order and read from the incoming row by
            // field name, so the output matches the row meta returned by getResultRowMeta.
            for (int i = 0; i < sourceRowMeta.getFields().length; i++) {
                String fieldName = sourceRowMeta.getFields()[i].getName();
                if ("collectamt".equals(fieldName)) {
                    values[i] = collectamt;
                } else {
                    values[i] = row.get(fieldName);
                }
            }
            
            collector.collect(values);
        }
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
