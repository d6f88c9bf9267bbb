/*
 * Reduces one period's rows so that collectamt is kept only on the first row seen for each cost
 * center and expense item pair and set to zero on later rows. Every row is still emitted with all
 * source fields. For example, rows (cc1, ei1, 100), (cc1, ei1, 100) and (cc2, ei1, 50) come out as
 * 100, 0 and 50. Which duplicate keeps the amount depends on iteration order.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class SameExpItemCollectamtFunction extends ReduceGroupFunctionWithCollector {

    private final RowMeta sourceRowMeta;

    public SameExpItemCollectamtFunction(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // A new set is created for each call, so duplicates are detected only within one period
        // group.
        Set<String> processedKeys = new HashSet<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long costcenter = row.getLong("costcenter");
            Long expenseitem = row.getLong("expenseitem");
            BigDecimal collectamt = row.getBigDecimal("collectamt");

            String key = buildKey(costcenter, expenseitem);
            // Rows with a null cost center or expense item produce no key and always keep their
            // amount.
            if (key != null) {
                if (processedKeys.contains(key)) {
                    collectamt = BigDecimal.ZERO;
                } else {
                    processedKeys.add(key);
                }
            }

            // Values are written in the source field order, matching the row meta returned by
            // getResultRowMeta.
            Object[] values = new Object[sourceRowMeta.getFields().length];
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

    private String buildKey(Long costcenter, Long expenseitem) {
        if (costcenter == null || expenseitem == null) {
            return null;
        }
        return costcenter + "_" + expenseitem;
    }
}
