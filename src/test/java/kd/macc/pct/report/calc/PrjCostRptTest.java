/*
 * Checks the project cost summary report and its drill into the detail report. The test selects
 * projects, enables three extra sources, searches, and checks one row per sumtype level: "30"
 * detail, "20" post type, "10" project or WBS, "05" grand total. Tree clicks change the rows
 * shown, so the rows are read again after each click before indexOf is used. A hyperlink on a "10"
 * row opens pct_costdetailrpt, which in turn links to the source bill.
 */
package kd.macc.pct.report.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ReportFormView;

/**
 * 项目成本汇总表（含项目/WBS树）与明细表 pct_costdetailrpt
 */
class PrjCostRptTest {

    /**
     * Asserts that exactly one row matches, listing every row on failure, and returns it. This
     * keeps each amount check tied to a single row.
     */
    private static DynamicObject row(DynamicObjectCollection rows, Predicate<DynamicObject> test) {
        List<DynamicObject> found = rows.stream().filter(test).collect(Collectors.toList());
        assertEquals(1, found.size(), "rows " + rows);
        return found.get(0);
    }

    /**
     * Returns 0 when the reference is empty, so predicates compare ids without a null check.
     */
    private static long id(DynamicObject row, String field) {
        return row.getDynamicObject(field) == null ? 0L : row.getDynamicObject(field).getLong("id");
    }

    private static String amount(DynamicObject row) {
        return row.getBigDecimal("curramt").stripTrailingZeros().toPlainString();
    }

    @Test
    void costSummaryTreeTotalsAndDrillDownToDetail() {
        try (Host host = Host.start("fixture/base.json", "fixture/reports.json")) {
            host.setCurrentUser(10L);
            host.setCurrentOrg(110001L);
            ReportFormView sum = (ReportFormView) Forms.openForm("pct_costsumrpt", null);
            sum.search();
            // Searching with no project selected is refused with a notice.
            assertEquals("请选择项目号。", sum.lastNotice().text());

            // 选项目带出账簿当前期间作结束期间
            sum.getModel().setValue("mulproject", new Object[]{520001L, 520002L});
            assertEquals(202402L, sum.getModel().getDataEntity().getLong("endperiod.id"));
            for (String option : new String[]{"hasfeetranbill", "hasordercost", "hasprojectinv"}) {
                sum.getModel().setValue(option, true);
            }
            sum.search();
            assertEquals(List.of("PRJ-R1[厂房项目]", "PRJ-R2[产线项目]"), sum.getTree().get(0).getChildren().stream()
                    .map(n -> n.getText()).collect(Collectors.toList()));

            DynamicObjectCollection rows = sum.getReportRows();
            // 明细：分配 100+20、期初 15；成本中心转入 40；项目投资 70 与工单结转 25 记为其他
            assertEquals("135", amount(row(rows, r -> "30".equals(r.getString("sumtype"))
                    && id(r, "project") == 520001L && id(r, "subelement") == 710001L)));
            assertEquals("95", amount(row(rows, r -> "30".equals(r.getString("sumtype"))
                    && "OTHER".equals(r.getString("posttype")))));
            // 175 is the 135 of detail for 710001 plus the 40 transferred in.
            assertEquals("175", amount(row(rows, r -> "20".equals(r.getString("sumtype"))
                    && id(r, "project") == 520001L && "REAL".equals(r.getString("posttype")))));
            // The project total 270 is 175 plus the 95 of OTHER.
            assertEquals("270", amount(row(rows, r -> "10".equals(r.getString("sumtype"))
                    && id(r, "project") == 520001L)));
            // WBS 土建：分配 50，转出 -20（未审核的转出单不计）
            assertEquals("30", amount(row(rows, r -> "10".equals(r.getString("sumtype"))
                    && id(r, "wbs") == 530001L)));
            // The grand total 350 is project one's 270 plus project two's 80.
            assertEquals("350", amount(row(rows, r -> "05".equals(r.getString("sumtype")))));

            // 树节点：项目二只列其 WBS 的行
            sum.treeNodeClick(sum.getTree().get(0).getChildren().get(1).getId());
            assertEquals("80", amount(row(sum.getReportRows(), r -> "05".equals(r.getString("sumtype")))));

            // 联查明细：WBS 土建合计行
            sum.treeNodeClick("root_all");
            rows = sum.getReportRows();
            sum.reportHyperLinkClick("curramt", rows.indexOf(row(rows, r -> "10".equals(r.getString("sumtype"))
                    && id(r, "wbs") == 530001L)));
            // The detail form is taken right after the first click. The click on the grand total
            // only posts a notice and opens nothing.
            ReportFormView detail = sum.openLastShown();
            sum.reportHyperLinkClick("curramt", rows.indexOf(row(rows, r -> "05".equals(r.getString("sumtype")))));
            assertEquals("总计行不支持明细查询。", sum.lastNotice().text());
            assertEquals("pct_costdetailrpt", detail.getMeta().getFormId());
            DynamicObjectCollection details = detail.getReportRows();
            // toMap throws on a duplicate key, so each bill number must appear once among the "30"
            // rows.
            assertEquals(Map.of("MA-R01", "50", "FT-R01", "-20"), details.stream()
                    .filter(r -> "30".equals(r.getString("sumtype")))
                    .collect(Collectors.toMap(r -> r.getString("billno"), PrjCostRptTest::amount)));
            // The detail total 30 is 50 − 20 and matches the summary's WBS row.
            assertEquals("30", amount(row(details, r -> "05".equals(r.getString("sumtype")))));

            // 明细行联查单据
            detail.reportHyperLinkClick("billno", details.indexOf(row(details, r -> "MA-R01".equals(r.getString("billno")))));
            BillShowParameter bill = (BillShowParameter) detail.lastShownForm();
            assertEquals("pct_matalloc", bill.getFormId());
            assertEquals(1100001L, bill.getPkId());
        }
    }
}
