/*
 * Adds subtotal and total rows to the report result and orders them among the detail rows. Detail
 * rows get rowtype 1. Per period and cost center sums of allocamt and collectamt become rowtype 2,
 * per period sums become rowtype 3, and one grand total becomes rowtype 4. All four sets share one
 * column layout, are unioned, and are sorted by a text sort key. The output keeps the original
 * columns plus rowtype.
 */
package kd.macc.pct.report.alloc.costcenterinalloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class CostCenterInAllocRptTransform implements IDataTransform {

    // 聚合字段：需要SUM
    private static final List<String> BASE_SUM_COLS = Lists.newArrayList("allocamt", "collectamt");
    /**
     * Label text from the resource bundle is written into this column on every summary row.
     */
    private static final String MAX_CHAR = "";
    // 合计行中写入标签的字段
    private static final String LABEL_COL = "costcenternum";

    @Override
    public DataSet doTransform(DataSet srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        Field[] fields = rowMeta.getFields();

        List<String> sumCols = new ArrayList<>(BASE_SUM_COLS);

        // Step0 预处理：rowtype=1(原始行) + _sortkey_
        String detailSortExpr = "Concat(Cast(period as String),'|',Cast(costcenter as String),'|','1')";
        // The sort key is built as text, for example period 101 and cost center 7 give 101|7|1.
        // Its subtotal sorts right after as 101|7|2, the period total as 101|~|3 because '~' sorts
        // after the digits, and the grand total '~' sorts last.
        DataSet detailDs = srcData
                .addField("1", "rowtype")
                .addField(detailSortExpr, "_sortkey_");

        // Step1 costcenter合计：rowtype=2
        DataSet centerSumDs = buildSumDs(detailDs.copy(), fields, new String[]{"period", "costcenter"},
                ResManager.loadKDString("", "CostCenterInAllocRptTransform_0", "", new Object[0]), 2,
                "Concat(Cast(period as String),'|',Cast(costcenter as String),'|','2')", sumCols);

        // Step2 period合计：rowtype=3
        DataSet periodSumDs = buildSumDs(detailDs.copy(), fields, new String[]{"period"},
                ResManager.loadKDString("", "CostCenterInAllocRptTransform_1", "",
                        new Object[0]), 3, "Concat(Cast(period as String),'|','~','|','3')", sumCols);

        // Step3 总计：rowtype=4
        DataSet totalDs = buildSumDs(detailDs.copy(), fields, null,
                ResManager.loadKDString("", "CostCenterInAllocRptTransform_2", "",
                        new Object[0]), 4, "'~'", sumCols);

        // Step4 UNION（detailDs含rowtype+_sortkey_，SUM结果含rowtype+_sortkey_）
        DataSet result = detailDs.union(centerSumDs).union(periodSumDs).union(totalDs);

        // Step5 全局排序
        DataSet sorted = result.orderBy(new String[]{"_sortkey_ asc"});

        // Step6 统一SELECT到原字段集 + rowtype
        String finalCols = buildFinalSelectExpr(fields);
        // The final select drops the _sortkey_ column and keeps rowtype.
        return sorted.select(finalCols);
    }

    /**
     * 通用构建：以srcData全字段清单为基准，对每个字段分类构建SELECT表达式
     */
    private DataSet buildSumDs(DataSet srcData, Field[] fields, String[] groupKeys, String label, int rowtype,
                               String sortKeyExpr, List<String> sumCols) {
        GroupbyDataSet groupbyDataSet;
        // A null or empty key array groups all rows into one group, which gives the single grand
        // total row.
        if (groupKeys != null && groupKeys.length > 0) {
            groupbyDataSet = srcData.groupBy(groupKeys);
        } else {
            groupbyDataSet = srcData.groupBy((String[]) null);
        }
        for (String sumCol : sumCols) {
            // Each sum keeps its column name, so the select expression can refer to allocamt and
            // collectamt directly.
            groupbyDataSet.sum(sumCol);

        }
        DataSet grouped = groupbyDataSet.finish();

        // 构建SELECT表达式
        String expr = buildSelectExpr(fields, label, rowtype, sortKeyExpr, sumCols);
        // The grouped set holds only the group keys and sums, so the select rebuilds the full
        // detail layout.
        return grouped.select(expr);
    }

    private String buildSelectExpr(Field[] fields, String label, int rowtype, String sortKeyExpr,
                                   List<String> sumCols) {
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            String name = f.getName();
            // The label column holds the quoted label instead of a cost center number.
            if (LABEL_COL.equals(name)) {
                sb.append("'").append(label).append("' ").append(name);
            } else if (isSumCol(name, sumCols)) {
                sb.append(name);
            } else if (2 == rowtype && "period".equals(name)) {
                sb.append(name);
            } else {
                sb.append("null ").append(name);
            }
            sb.append(",");
        }
        // rowtype and _sortkey_ come last, in the same order in which detailDs added them.
        sb.append(rowtype).append(" rowtype,");
        sb.append(sortKeyExpr).append(" _sortkey_");
        return sb.toString();
    }

    /**
     * 最终SELECT：取detailDs的原字段集（不含rowtype/_sortkey_），再加上rowtype
     * detailDs的字段集和sortedDs一致（srcData原字段 + rowtype + _sortkey_）
     */
    private String buildFinalSelectExpr(Field[] fields) {
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            sb.append(f.getName()).append(",");
        }
        sb.append("rowtype");
        return sb.toString();
    }

    private boolean isSumCol(String name, List<String> sumCols) {
        for (String col : sumCols) {
            if (col.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
