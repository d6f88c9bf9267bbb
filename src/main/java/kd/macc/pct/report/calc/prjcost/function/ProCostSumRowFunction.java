/*
 * Reduces one group of cost rows to summary rows. curramt and currpjamt are summed per posttype,
 * and each posttype yields one subtotal row with sumtype "20", in the order it was first seen. One
 * total row with sumtype "10" follows, holding the sum of all subtotals. Every output row is a
 * copy of the group's first row with the key fields set again and element, subelement and
 * costobject (if the schema has it) cleared to 0. An empty group emits nothing.
 */
package kd.macc.pct.report.calc.prjcost.function;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.BigDecimalUtils;

/**
 * 项目成本小计合计行计算GroupReduceFunction
 * 为每个分组按费用属性（posttype）算小计行，并输出合计行
 *
 */
public class ProCostSumRowFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowMeta rowMeta = sourceRowMeta;

        // Indexes are resolved on every reduce call; costobject is checked for a non-negative
        // index before use, since the schema may lack it.
        int orgIdx = rowMeta.getFieldIndex("org");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int projectIdx = rowMeta.getFieldIndex("project");
        int wbsIdx = rowMeta.getFieldIndex("wbs");
        int currencyIdx = rowMeta.getFieldIndex("currency");
        int projectCnyIdx = rowMeta.getFieldIndex("projectcny");
        int postTypeIdx = rowMeta.getFieldIndex("posttype");
        int currAmtIdx = rowMeta.getFieldIndex("curramt");
        int currPjAmtIdx = rowMeta.getFieldIndex("currpjamt");
        int sumTypeIdx = rowMeta.getFieldIndex("sumtype");
        int elementIdx = rowMeta.getFieldIndex("element");
        int subelementIdx = rowMeta.getFieldIndex("subelement");
        int costObjectIdx = rowMeta.getFieldIndex("costobject");

        // postType -> [currAmt合计, currPjAmt合计]
        Map<String, BigDecimal[]> postTypeAmtMap = new LinkedHashMap<>();

        // Key values come from the first row only, so every output row of the group carries that
        // row's org, cost account, project, WBS and currencies.
        long org = 0, costAccount = 0, project = 0, wbs = 0, currency = 0, projectCny = 0, exrateTable = 0;
        RowX firstRow = null;

        for (RowX row : rows) {
            if (firstRow == null) {
                // The copy is the template for all output rows of this group.
                firstRow = row.copy();
                org = row.getLong(orgIdx);
                costAccount = row.getLong(costAccountIdx);
                project = row.getLong(projectIdx);
                wbs = row.getLong(wbsIdx);
                currency = row.getLong(currencyIdx);
                projectCny = row.getLong(projectCnyIdx);
            }
            String postType = row.getString(postTypeIdx);
            // A null posttype is folded into the empty string, so null and empty rows share one
            // subtotal.
            if (postType == null) {
                postType = "";
            }
            BigDecimal currAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(currAmtIdx));
            BigDecimal currPjAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(currPjAmtIdx));
            // The LinkedHashMap keeps first-seen order, which fixes the output order. Example:
            // rows (A, 10, 70), (B, 5, 35), (A, 2, 14) give subtotal A 12/84, subtotal B 5/35,
            // then total 17/119.
            BigDecimal[] amts = postTypeAmtMap.computeIfAbsent(postType,
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            amts[0] = amts[0].add(currAmt);
            amts[1] = amts[1].add(currPjAmt);
        }

        // No rows in the group means no template, so neither subtotal nor total rows are written.
        if (firstRow == null) {
            return;
        }

        BigDecimal totalCurrAmt = BigDecimal.ZERO;
        BigDecimal totalCurrPjAmt = BigDecimal.ZERO;

        // 输出各费用属性小计行（sumtype=20）
        for (Map.Entry<String, BigDecimal[]> entry : postTypeAmtMap.entrySet()) {
            BigDecimal subtotalCurrAmt = entry.getValue()[0];
            BigDecimal subtotalCurrPjAmt = entry.getValue()[1];
            totalCurrAmt = totalCurrAmt.add(subtotalCurrAmt);
            totalCurrPjAmt = totalCurrPjAmt.add(subtotalCurrPjAmt);

            // Each output row gets its own copy, so setting fields on one row never changes
            // another already collected.
            RowX subtotalRow = firstRow.copy();
            subtotalRow.set(orgIdx, org);
            subtotalRow.set(costAccountIdx, costAccount);
            subtotalRow.set(projectIdx, project);
            subtotalRow.set(wbsIdx, wbs);
            subtotalRow.set(currencyIdx, currency);
            subtotalRow.set(projectCnyIdx, projectCny);
            subtotalRow.set(postTypeIdx, entry.getKey());
            subtotalRow.set(elementIdx, 0L);
            subtotalRow.set(subelementIdx, 0L);
            if (costObjectIdx >= 0) {
                subtotalRow.set(costObjectIdx, 0L);
            }
            subtotalRow.set(currAmtIdx, subtotalCurrAmt);
            subtotalRow.set(currPjAmtIdx, subtotalCurrPjAmt);
            subtotalRow.set(sumTypeIdx, "20"); // 小计行
            collector.collect(subtotalRow);
        }

        // 输出合计行（sumtype=10）
        RowX totalRow = firstRow.copy();
        totalRow.set(orgIdx, org);
        totalRow.set(costAccountIdx, costAccount);
        totalRow.set(projectIdx, project);
        totalRow.set(wbsIdx, wbs);
        totalRow.set(currencyIdx, currency);
        totalRow.set(projectCnyIdx, projectCny);
        // The total row's empty posttype matches a subtotal built from null or empty posttypes;
        // only sumtype tells them apart.
        totalRow.set(postTypeIdx, "");
        totalRow.set(elementIdx, 0L);
        totalRow.set(subelementIdx, 0L);
        if (costObjectIdx >= 0) {
            totalRow.set(costObjectIdx, 0L);
        }
        totalRow.set(currAmtIdx, totalCurrAmt);
        totalRow.set(currPjAmtIdx, totalCurrPjAmt);
        totalRow.set(sumTypeIdx, "10"); // 合计行
        collector.collect(totalRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows reuse the input schema, because only values are replaced and no fields are
        // added.
        return sourceRowMeta;
    }
}
