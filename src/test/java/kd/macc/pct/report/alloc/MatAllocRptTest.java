/*
 * Checks the material fee allocation report pct_matalloc_repo: its defaults, its rows and unit
 * price, the period and statistical filters, drilling into an allocation bill, and the F7 range
 * and required check for a group account. The test starts its own Host in try-with-resources
 * rather than using HostTest, so it sets the current user and org itself and the host closes when
 * the block ends.
 */
package kd.macc.pct.report.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.host.Host;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ReportFormView;

/**
 * 物料费用分配表 pct_matalloc_repo
 */
class MatAllocRptTest {

    @Test
    void matAllocReportRowsPricesAndLinkToBill() {
        // The host is closed at the end of the block even if an assertion fails.
        try (Host host = Host.start("fixture/base.json", "fixture/reports.json")) {
            host.setCurrentUser(10L);
            host.setCurrentOrg(110001L);
            ReportFormView report = (ReportFormView) Forms.openForm("pct_matalloc_repo", null);
            // 默认组织、账簿、币别与当前期间
            assertEquals(210001L, report.getModel().getDataEntity().getLong("costaccount.id"));
            assertEquals(202402L, report.getModel().getDataEntity().getLong("beginperiod.id"));

            report.search();
            List<DynamicObject> rows = report.getReportRows();
            // costobejctnum is the field key as the report defines it.
            assertEquals(List.of("CO-R1", "CO-R201"), rows.stream().map(r -> r.getString("costobejctnum")).collect(Collectors.toList()));
            // 单价 = 金额 / 数量，按币别单价精度
            assertEquals(new BigDecimal("33.3333"), rows.get(0).getBigDecimal("price").setScale(4));
            assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("amount")));
            // get() fails the test if the report has no allocbillno column.
            ReportColumn billno = (ReportColumn) report.getReportColumns().stream()
                    .filter(c -> "allocbillno".equals(((ReportColumn) c).getFieldKey())).findFirst().get();
            assertTrue(billno.isHyperlink());

            // 含统计数、从上期起：统计数单据与上期单据也列出
            report.getModel().setValue("beginperiod", 202401L);
            report.getModel().setValue("includestatistical", true);
            report.search();
            // The order is checked. MA-R01 appears twice, at index 1 and 2.
            assertEquals(List.of("MA-R03", "MA-R01", "MA-R01", "MA-R02"), report.getReportRows().stream()
                    .map(r -> r.getString("allocbillno")).collect(Collectors.toList()));

            // 分配单号联查分配单
            report.reportHyperLinkClick("allocbillno", 1);
            BaseShowParameter shown = (BaseShowParameter) report.lastShownForm();
            assertEquals("pct_matalloc", shown.getFormId());
            assertEquals(1100001L, shown.getPkId());

            // 集团账簿（剔除加价）：成本中心、成本对象的选择范围含其下法人集团账簿（组织一）的
            report.getModel().setValue("costaccount", 210002L);
            assertEquals(Set.of(810001L, 810002L, 810003L, 800001L), Set.copyOf(Forms.candidateIds(report.f7("mulcostcenter"))));
            // For the group account, the only cost object offered is 610004.
            assertEquals(List.of(610004L), Forms.candidateIds(report.f7("mulcostobejctentry")));

            // 未选成本账簿时不查询
            report.getModel().setValue("costaccount", null);
            report.search();
            assertEquals("有内容未按要求填写。", report.lastNotice().text());
        }
    }
}
