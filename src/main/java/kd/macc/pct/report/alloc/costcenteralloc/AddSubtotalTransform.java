/*
 * Turns cost center allocation rows into a report that interleaves the detail rows with subtotals
 * per period and cost center, a total per period and one grand total. doTransform tags the detail
 * rows and builds each aggregate level through buildSumDs. buildSumDs groups a copy of the source
 * and reshapes it with buildSelectExpr to the source's column layout. The four sets are then
 * unioned, sorted on a generated text key, and that key is dropped. Every select must list the
 * same columns in the same order as the detail rows for the union to line up.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 成本中心分配表：按期间、成本中心增加小计和合计行<br/>
 * 小计行rowtype=2；期间合计行rowtype=3；总合计行rowtype=4。<br/>
 */
public class AddSubtotalTransform implements IDataTransform {

    /**
     * These amount columns are summed at every aggregate level; isSumCol tests membership here.
     */
    private static final String[] SUM_COLS = {"allocamt", "collectamt", "allocvalue"};
    private static final String MAX_CHAR = "";
    private static final String LABEL_COL = "costcenternum";

    @Override
    public DataSet doTransform(DataSet srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        Field[] fields = rowMeta.getFields();

        // 明细行：rowtype=1，排序键由期间、成本中心拼接而成
        String detailSortExpr = "Concat(Cast(period as String),'|',Cast(costcenter as String),'|','1')";
        // The trailing '1' puts details ahead of their subtotal, whose key ends in '2': period 5
        // and center 7 give 5|7|1 and then 5|7|2.
        DataSet detailDs = srcData.addField("1", "rowtype")
                .addField(detailSortExpr, "_sortkey_");

        // 小计：按 period+costcenter 分组求和
        DataSet centerSumDs = buildSumDs(srcData.copy(), fields,
                new String[]{"period", "costcenter"},
                ResManager.loadKDString("", "AddSubtotalTransform_0", "", new Object[0]),
                2, "Concat(Cast(period as String),'|',Cast(costcenter as String),'|','2')");
        // 期间合计
        DataSet periodSumDs = buildSumDs(srcData.copy(), fields,
                new String[]{"period"},
                ResManager.loadKDString("", "AddSubtotalTransform_1", "", new Object[0]),
                3, "Concat(Cast(period as String),'|','~','|','3')");
        // 总合计
        DataSet totalDs = buildSumDs(srcData.copy(), fields, null,
                ResManager.loadKDString("", "AddSubtotalTransform_2", "", new Object[0]),
                4, "'~'");
        // The union relies on matching column lists, which buildSelectExpr provides by walking
        // fields in source order and appending rowtype and _sortkey_ in the same positions as
        // detailDs.
        DataSet result = detailDs.union(centerSumDs).union(periodSumDs).union(totalDs);
        // 按排序键升序
        DataSet sorted = result.orderBy(new String[]{"_sortkey_ asc"});
        String finalCols = buildFinalSelectExpr(fields);
        return sorted.select(finalCols);
    }


    /**
     * Each call receives its own copy of the source, because detailDs and every aggregate level
     * are built from the same srcData.
     */
    private DataSet buildSumDs(DataSet srcData, Field[] fields, String[] groupKeys,
               String label, int rowtype, String sortKeyExpr) {
        DataSet grouped;
        if (groupKeys != null && groupKeys.length > 0) {
            grouped = srcData.groupBy(groupKeys)
                    .sum("allocamt")
                    .sum("collectamt")
                    .sum("allocvalue")
                    .finish();
        } else {
            // For the grand total no grouping keys are given, so the sums span all rows.
            grouped = srcData.groupBy((String[]) null)
                    .sum("allocamt")
                    .sum("collectamt")
                    .sum("allocvalue")
                    .finish();
        }
        // 构建 select 表达式
        String expr = buildSelectExpr(fields, groupKeys, label, rowtype, sortKeyExpr);
        // The sort key is evaluated on the grouped row, so it still sees period and costcenter
        // even where the select writes those columns as null.
        return grouped.select(expr);
    }

    /**
     * 构建 sum 后各行的 select 表达式：
     * - costcenternum 列写 label；
     * - SUM_COLS 列（sum 结果）直接引用；
     * - qty 列写 0；
     * - 小计行（rowtype=2）的 period 列保留真实值，其余列写 null；
     * - 末尾拼 rowtype 和 _sortkey_。
     */
    private String buildSelectExpr(Field[] fields, String[] groupKeys, String label,
            int rowtype, String sortKeyExpr) {
        StringBuilder sb = new StringBuilder();
        // Walks fields in source order so each aggregate row has the detail rows' columns. Only a
        // subtotal keeps period, so costcenter is null on subtotals, and both keys are null on
        // period and grand totals.
        for (Field f : fields) {
            String name = f.getName();
            if ("costcenternum".equals(name)) {
                // 对于costcenternum 列（名称列）写固定 label
                sb.append("'").append(label).append("' ").append(name);
            } else if (isSumCol(name)) {
                // 对于 SUM 列 直接引用 sum 后的结果列
                sb.append(name);
            } else if ("qty".equals(name)) {
                // 对于 qty 列写 0
                sb.append("0 ").append(name);
            } else if (2 == rowtype && "period".equals(name)) {
                // 小计行保留期间列真实值
                sb.append(name);
            } else {
                // 其他列填 null（为了schema一致）
                sb.append("null ").append(name);
            }
            // A comma follows every field, which is why rowtype can be appended directly after the
            // loop.
            sb.append(",");
        }
        sb.append(rowtype).append(" rowtype,");
        // No trailing comma, because the sort key is the last column.
        sb.append(sortKeyExpr).append(" _sortkey_");
        return sb.toString();
    }

    /**
     * Lists the source columns plus rowtype, leaving the helper column _sortkey_ out of the
     * returned data.
     */
    private String buildFinalSelectExpr(Field[] fields) {
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            sb.append(f.getName()).append(",");
        }
        sb.append("rowtype");
        return sb.toString();
    }

    private boolean isSumCol(String name) {
        for (String col : SUM_COLS) {
            if (col.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
