/*
 * Checks two cost center allocation reports, one across centers and one within a center, for org
 * 110001. Each report is opened, searched and read as a flat row list with rowtype marking detail,
 * subtotal, period total and grand total. The tests then change filters and search again to check
 * row layout, amounts, hidden columns, F7 choices and required-field notices.
 */
package kd.macc.pct.report.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ReportFormView;
import kd.macc.pct.HostTest;

/**
 * 成本中心分配表、成本中心内分配表：明细、成本中心小计（rowtype 2）、期间合计（3）、总计（4）
 */
class CostCenterAllocRptTest extends HostTest {

    /**
     * Reports fixtures are loaded, and org 110001 sets the default account and period.
     */
    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/reports.json");
        host.setCurrentOrg(110001L);
    }

    /**
     * The rowtype sequence shows the report's layout, such as where subtotals fall.
     */
    private static List<Integer> rowTypes(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getInt("rowtype")).collect(Collectors.toList());
    }

    /** "allocamt/collectamt" of a row, e.g. "1300/1300". */
    private static String amounts(DynamicObject row) {
        // stripTrailingZeros turns 1300.00 into 1300, and toPlainString stops that result being
        // printed as 1.3E+3.
        return row.getBigDecimal("allocamt").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("collectamt").stripTrailingZeros().toPlainString();
    }

    private static boolean hidden(ReportFormView report, String key) {
        // The pattern match skips entries that are not ReportColumn. Only a matching field key
        // with isHide true counts.
        return report.getReportColumns().stream().anyMatch(c -> c instanceof ReportColumn column
                && key.equals(column.getFieldKey()) && column.isHide());
    }

    @Test
    void costCenterAllocReportSubtotalsAndFilters() {
        ReportFormView report = (ReportFormView) Forms.openForm("pct_costcenterallocrpt", null);
        assertEquals(202402L, report.getModel().getDataEntity().getLong("period.id"));
        report.search();
        DynamicObjectCollection rows = report.getReportRows();
        // 机加车间两张单据各分给两个受益中心，装配车间一张
        assertEquals(List.of(1, 1, 1, 1, 2, 1, 2, 3, 4), rowTypes(rows));
        // 归集金额同一费用项目只计一次；数量为受益中心的分配标准
        assertEquals("1300/1300", amounts(rows.get(4)));
        assertEquals("200/200", amounts(rows.get(6)));
        assertEquals("1500/1500", amounts(rows.get(8)));
        assertEquals(202402L, rows.get(4).getLong("period.id"));
        assertEquals(0, rows.get(0).getBigDecimal("qty").compareTo(rows.get(0).getBigDecimal("allocvalue")));
        assertEquals(1L, rows.get(8).getLong("currency.id"));
        assertTrue(hidden(report, "allocvalue"));

        // With only cost center 810002 selected, one detail row remains, and the grand total at
        // index 3 is 200.
        report.getModel().setValue("mulcostcenter", new Object[]{810002L});
        report.search();
        assertEquals(List.of(1, 2, 3, 4), rowTypes(report.getReportRows()));
        assertEquals("200/200", amounts(report.getReportRows().get(3)));

        // 集团账簿（剔除加价）：也列出其下法人集团账簿（组织一）的单据
        report.getModel().setValue("mulcostcenter", null);
        report.getModel().setValue("costaccount", 210002L);
        report.search();
        rows = report.getReportRows();
        assertEquals("70/70", amounts(rows.get(rows.size() - 1)));

        report.getModel().setValue("costaccount", null);
        report.search();
        assertEquals("请填写“成本账簿”。", report.lastNotice().text());
    }

    @Test
    void costCenterInAllocReportByBillAndPeriodRange() {
        ReportFormView report = (ReportFormView) Forms.openForm("pct_costcenterinallocrpt", null);
        report.search();
        DynamicObjectCollection rows = report.getReportRows();
        // The first center subtotal at index 2 is 70. The grand total at index 6 is 95, so the
        // second center adds 25.
        assertEquals(List.of(1, 1, 2, 1, 2, 3, 4), rowTypes(rows));
        // 同一单据的归集金额只计一次
        assertEquals("70/70", amounts(rows.get(2)));
        assertEquals("95/95", amounts(rows.get(6)));
        assertTrue(hidden(report, "projectnumber"));
        // 利润中心为本核算组织的，选了利润中心组时为组内的
        assertEquals(Set.of(110101L, 110102L), Set.copyOf(Forms.candidateIds(report.f7("mulprofitcenter"))));
        // Choosing profit center group 860001 narrows the profit center choices from two to
        // 110101.
        report.getModel().setValue("mulprofitcentergroup", new Object[]{860001L});
        assertEquals(List.of(110101L), Forms.candidateIds(report.f7("mulprofitcenter")));

        // 拆分到项目、从上期起
        report.getModel().setValue("dividedetail", true);
        report.getModel().setValue("beginperiod", 202401L);
        report.search();
        rows = report.getReportRows();
        assertEquals(List.of(1, 2, 3, 1, 1, 2, 1, 2, 3, 4), rowTypes(rows));
        assertEquals("107/107", amounts(rows.get(9)));
        assertEquals(520001L, rows.get(0).getLong("projectnumber.id"));
        // On a split row the project amount equals the allocated amount.
        assertEquals(0, rows.get(0).getBigDecimal("projectamt").compareTo(rows.get(0).getBigDecimal("allocamt")));

        // 集团账簿（剔除加价）的成本中心选择范围含其下法人集团账簿所在组织（组织一）的成本中心
        report.getModel().setValue("costaccount", 210002L);
        // The group account widens the cost center choices to include 800001.
        assertEquals(Set.of(810001L, 810002L, 810003L, 800001L), Set.copyOf(Forms.candidateIds(report.f7("mulcostcenter"))));

        report.getModel().setValue("beginperiod", null);
        report.search();
        assertEquals("请输入开始期间。", report.lastNotice().text());
    }
}
