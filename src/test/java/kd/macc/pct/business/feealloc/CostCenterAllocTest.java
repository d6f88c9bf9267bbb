package kd.macc.pct.business.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心间费用分配：引入、分配、确认与反确认、列表和单据的校验与自动分配（E1-E4）
 */
class CostCenterAllocTest {

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start("fixture/base.json", "fixture/ccalloc.json");
        host.setCurrentUser(10L);
        host.setCurrentOrg(100001L);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private ListView openList() {
        ListView list = Forms.openList("pct_costcenteralloc", null);
        list.search(Map.of("org", "100001", "costaccount", "200002"));
        return list;
    }

    @Test
    void importMakesOneBillPerCostCenterAndExpenseItem() {
        ListView list = openList();
        list.itemClick("importcollc");
        assertEquals("成功生成1张单据，下游分配单需要重新引入。", list.lastNotice().text(), list.getNotices().toString());
        DynamicObjectCollection bills = QueryServiceHelper.query("pct_costcenteralloc",
                "id,costcenter,expenseitem,amount,costdriver,allocstatus,srcbillentry.srcbill srcbill", new QFilter[]{new QFilter("org", "=", 100001L)});
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(800001L, bill.getLong("costcenter"));
        assertEquals(950201L, bill.getLong("costdriver"));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("amount")));
        assertEquals("0", bill.getString("allocstatus"));
        assertEquals(1, list.getRows().size());
    }

    /** 引入并在列表上分配，返回分配单id */
    private Object importAndAllocate(ListView list) {
        list.itemClick("importcollc");
        list.selectAll();
        list.itemClick("allocation");
        return list.getRowPks().get(0);
    }

    @Test
    void allocateSplitsByDriverValuesWithRemainderToLargestShare() {
        ListView list = openList();
        Object billId = importAndAllocate(list);
        assertEquals("分配成功。", list.lastNotice().text(), list.getNotices().toString());
        DynamicObjectCollection rows = QueryServiceHelper.query("pct_costcenteralloc",
                "allocstatus,entryentity.benefcostcenter benef,entryentity.allocvalue allocvalue,entryentity.allocamt allocamt",
                new QFilter[]{new QFilter("id", "=", billId)}, "entryentity.seq");
        assertEquals(3, rows.size());
        assertEquals("1", rows.get(0).getString("allocstatus"));
        // 100 按 1:1:4 分：16.67、16.67、66.67 合计 100.01，尾差 -0.01 计入比例最大的一行
        String[] expected = {"950001:16.67", "950002:16.67", "950003:66.66"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], rows.get(i).getLong("benef") + ":" + rows.get(i).getBigDecimal("allocamt").stripTrailingZeros().toPlainString());
        }
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,failcount,entryentity.result result", null);
        assertEquals("12", report.getString("taskname"));
        assertEquals("1", report.getString("result"));
        assertEquals(3, QueryServiceHelper.query("cad_alloccalcreport", "entryentity.allocrate", new QFilter[]{new QFilter("id", "=", billId)}).size());

        // 分配锁已释放，可再次分配
        list.selectAll();
        list.itemClick("allocation");
        assertEquals("分配成功。", list.lastNotice().text(), list.getNotices().toString());
    }
}
