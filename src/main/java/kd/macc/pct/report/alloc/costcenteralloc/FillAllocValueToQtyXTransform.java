/*
 * Overwrites each row's qty with the total allocvalue of every row that shares its period, cost
 * center, expense item and beneficiary cost center. Null beneficiary values are first replaced by
 * placeholders so those rows can still match in the join. The sums are then left-joined back onto
 * the rows. For example, two rows with the same four keys and allocvalue 3 and 5 both end up with
 * qty 8.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class FillAllocValueToQtyXTransform implements IDataXTransform {
    /**
     * These keys are used both for grouping the sums and for the join conditions, so the two sides
     * always match on the same columns.
     */
    private static final String[] GROUP_KEYS = {"period", "costcenter", "expenseitem", "benefcostcenter"};
    private static final String[] NULLABLE_LONG_KEYS = {"benefcostcenter"};
    private static final String[] NULLABLE_STR_KEYS = {"benefcostcenternum"};

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // A null join key would not equal another null, so benefcostcenter nulls become 0L and
        // rows without a beneficiary still find their group sum.
        DataSetX prepared = srcData.map(new NullToPlaceholderMapFunction(srcData.getRowMeta()));
        DataSetX sumDs = prepared.groupBy(GROUP_KEYS).sum("allocvalue", "qty");
        String[] srcCols = prepared.getRowMeta().getFieldNames();
        List<String> srcColsList = Lists.newArrayList(srcCols);
        // The source qty is dropped so that the only qty in the output is the joined sum.
        srcColsList.remove("qty");
        DataSetX srcWithoutQty = prepared.select(srcColsList.toArray(new String[0]));
        JoinDataSetX joinDs = srcWithoutQty.leftJoin(sumDs);
        for (String key : GROUP_KEYS) {
            joinDs = joinDs.on(key, key);
        }
        // Output keeps every source column except qty in source order, then appends the summed qty
        // as the last column.
        return joinDs.select(srcColsList.toArray(new String[0]), new String[]{"qty"});
    }

    private static class NullToPlaceholderMapFunction extends MapFunction {
        private static final long serialVersionUID = 1L;
        private final int[] longIdxs;
        private final int[] strIdxs;

        NullToPlaceholderMapFunction(RowMeta rowMeta) {
            this.longIdxs = new int[NULLABLE_LONG_KEYS.length];
            for (int i = 0; i < NULLABLE_LONG_KEYS.length; i++) {
                // A missing column gives a negative index, which map skips.
                this.longIdxs[i] = rowMeta.getFieldIndex(NULLABLE_LONG_KEYS[i], false);
            }
            this.strIdxs = new int[NULLABLE_STR_KEYS.length];
            for (int i = 0; i < NULLABLE_STR_KEYS.length; i++) {
                this.strIdxs[i] = rowMeta.getFieldIndex(NULLABLE_STR_KEYS[i], false);
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The row layout is unchanged because map only replaces values.
            return sourceRowMeta;
        }

        @Override
        public RowX map(RowX row) {
            // Long 型：null → 0
            for (int idx : longIdxs) {
                if (idx >= 0 && row.get(idx) == null) {
                    row.set(idx, 0L);
                }
            }
            // String 型：null → 空格
            for (int idx : strIdxs) {
                if (idx >= 0 && row.get(idx) == null) {
                    // A single space is written for a missing beneficiary number.
                    row.set(idx, " ");
                }
            }
            return row;
        }
    }
}
