/*
 * Exercises the inner-cost-center allocation list and bill forms on the same seeded host. It
 * imports fee bills with importalloc and reads the resulting bills through billOf, which finds an
 * inner bill by the id of its source fee bill. Fee 950504 yields a direct-allocation bill with no
 * driver, and fee 950503 a driver-based bill, so most tests look at both. Whether import also
 * allocates depends on the disableInnerAutoAlloc parameter: with it present, the driver bill stays
 * unallocated after import. The amounts helper turns one bill's entries into a string that a
 * single assertion can compare.
 */
package kd.macc.pct.business.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BackgroundTasks;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 成本中心内费用分配：引入（含直接分配）、分配并自动确认、确认与反确认、列表的校验
 */
class CostCenterInAllocTest extends HostTest {

    /**
     * Entry fields are aliased, so each returned row is one entry that repeats the header fields.
     * billOf and amounts rely on the aliases costobject, allocamt and projectamt.
     */
    private static final String FIELDS = "id,allocstatus,billstatus,directalloc,amount,costdriver,subelement,entryentity.projectnumber projectnumber,"
            + "entryentity.costobject costobject,entryentity.allocamt allocamt,entryentity.projectamt projectamt,entryentity.projectcny projectcny";

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/ccalloc.json");
    }

    private ListView openList() {
        ListView list = Forms.openList("pct_costcenterinalloc", null);
        list.search(Map.of("org", "100001", "costaccount", "200002"));
        return list;
    }

    /** 成本中心内分配单的行（按分录），费用归集单为 feeId */
    private static DynamicObjectCollection billOf(long feeId) {
        // Sorting by cost object makes the output order of amounts fixed, with 950701 before
        // 950702.
        return QueryServiceHelper.query("pct_costcenterinalloc", FIELDS, new QFilter[]{new QFilter("expbillid", "=", feeId)},
                "entryentity.costobject");
    }

    private static String amounts(DynamicObjectCollection rows, String field) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            // The comma is added only once the builder holds text, so no leading comma appears.
            // stripTrailingZeros with toPlainString turns 90.00 into "90".
            sb.append(sb.length() == 0 ? "" : ",").append(row.getLong("costobject")).append(':')
                    .append(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }

    @Test
    void importAllocatesAndConfirmsAtOnceFeesWithACostObjectDirectly() {
        // 未设置“禁用自动分配”参数：引入后即分配，引入结束自动确认已分配的单据
        DeleteServiceHelper.delete("cad_bgparam", new QFilter[]{new QFilter("key", "=", "disableInnerAutoAlloc")});
        ListView list = openList();
        list.itemClick("importalloc");
        // getNoticeTexts is used because import raises several notices. The count of two means one
        // bill for each fee.
        assertTrue(list.getNoticeTexts("success").contains("成功生成2张单据。"), list.getNotices().toString());

        DynamicObjectCollection direct = billOf(950504L);
        assertEquals(1, direct.size());
        assertTrue(direct.get(0).getBoolean("directalloc"));
        // A direct bill has no driver, so getLong reads 0.
        assertEquals(0L, direct.get(0).getLong("costdriver"));
        assertEquals("2C", direct.get(0).getString("allocstatus") + direct.get(0).getString("billstatus"));
        // Direct allocation gives the whole fee of 50 to its single cost object, and the amount is
        // stored in projectamt.
        assertEquals("950701:50", amounts(direct, "projectamt"));

        DynamicObjectCollection byDriver = billOf(950503L);
        assertEquals("2C", byDriver.get(0).getString("allocstatus") + byDriver.get(0).getString("billstatus"));
        assertEquals(950202L, byDriver.get(0).getLong("costdriver"));
        assertEquals(710002L, byDriver.get(0).getLong("subelement"));
        // The 300 is split by cost-object values: 90/300 = 0.3 and 210/300 = 0.7.
        assertEquals("950701:90,950702:210", amounts(byDriver, "allocamt"));
    }

    @Test
    void allocateFromTheListSplitsByCostObjectValuesAndConfirms() {
        ListView list = openList();
        list.itemClick("importalloc");
        DynamicObjectCollection bill = billOf(950503L);
        // With the parameter in place, import does not allocate, so the status stays "0".
        assertEquals("0", bill.get(0).getString("allocstatus"));
        // 未选成本账簿时提示
        list.search(Map.of("costaccount", List.of()));
        list.selectPks(bill.get(0).get("id"));
        list.itemClick("allocation");
        assertEquals("请选择成本账簿。", list.lastNotice().text());
        list.search(Map.of("costaccount", "200002"));
        list.selectPks(bill.get(0).get("id"));
        list.itemClick("allocation");
        assertEquals("分配成功。", list.lastNotice().text(), list.getNotices().toString());

        bill = billOf(950503L);
        assertEquals("950701:90,950702:210", amounts(bill, "allocamt"));
        // After allocation from the list, projectamt equals allocamt for each cost object.
        assertEquals("950701:90,950702:210", amounts(bill, "projectamt"));
        assertEquals(1L, bill.get(0).getLong("projectcny"));
        assertEquals("2C", bill.get(0).getString("allocstatus") + bill.get(0).getString("billstatus"));
        // Task name "13" marks this as the inner allocation report, as opposed to the "12" written
        // by the between allocation.
        assertEquals("13", QueryServiceHelper.queryOne("cad_allocreport", "taskname", null).getString("taskname"));
    }

    @Test
    void confirmNeedsAnAllocatedBillAndUnconfirmAllowsReimport() throws InterruptedException {
        ListView list = openList();
        list.itemClick("importalloc");
        Object directId = billOf(950504L).get(0).get("id");
        list.selectPks(billOf(950503L).get(0).get("id"));
        list.itemClick("bar_confirm");
        // contains is used because the message carries a prefix before the fixed text.
        assertTrue(list.lastNotice().text().contains("单据在已分配状态才可以操作确认。"), list.getNotices().toString());

        // Unconfirming the direct bill leaves no confirmed bill, and that is what lets the
        // re-import below go ahead.
        list.selectPks(directId);
        list.itemClick("bar_unconfirm");
        DynamicObject direct = billOf(950504L).get(0);
        assertEquals("1A", direct.getString("allocstatus") + direct.getString("billstatus"));

        // 无已确认单据时重新引入：原单据删除后重新生成
        list.itemClick("importalloc");
        // The old bills are removed as part of the re-import, so the counts are checked only after
        // the background work has finished.
        assertTrue(BackgroundTasks.current().awaitAll(30, TimeUnit.SECONDS));
        assertEquals(2, QueryServiceHelper.query("pct_costcenterinalloc", "id", null).size());
        // Still two bills, and the driver bill's amount is back to the full 300, so the old bills
        // were replaced rather than duplicated.
        assertEquals(0, new BigDecimal("300").compareTo(billOf(950503L).get(0).getBigDecimal("amount")));
    }

    @Test
    void importAsksWhileBetweenBillsAreUnconfirmedAndIsRefusedAfterAConfirm() {
        ListView between = Forms.openList("pct_costcenteralloc", null);
        between.search(Map.of("org", "100001", "costaccount", "200002"));
        // Between bills are imported but not confirmed, so the inner import finds unconfirmed
        // upstream bills and asks before going on.
        between.itemClick("importcollc");

        ListView list = openList();
        list.itemClick("importalloc");
        assertEquals("成本中心间费用分配单有未确认状态，请确认是否导入数据？", list.lastConfirm().getMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getNoticeTexts("success").contains("成功生成2张单据。"), list.getNotices().toString());

        // 直接分配的单据引入后已自动确认，再次引入被拒绝
        list.itemClick("importalloc");
        // Refused because the direct bill was confirmed automatically at import.
        assertEquals("导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。", list.lastNotice().text());

        // 打开未分配的单据即自动分配
        BillView bill = Forms.openBill("pct_costcenterinalloc", billOf(950503L).get(0).get("id"));
        assertEquals("分配成功。", bill.lastNotice().text(), bill.getNotices().toString());
        assertEquals("1", bill.getModel().getDataEntity().getString("allocstatus"));
        // The allocexpenseitem field is visible on the bill once it has been allocated.
        assertTrue(bill.getVisible("allocexpenseitem"));
    }

    @Test
    void allocationKeepsToTheProjectOfTheFeeWhenTheStandardSaysSo() {
        // 成本中心内分配标准按项目分配：只分给与费用同一项目的成本核算对象
        DynamicObject std = BusinessDataServiceHelper.loadSingle(950601L, "sca_overheadallotcost");
        // This standard stores the dimension with commas on both sides, unlike the plain
        // "projectnumber" used for the between standard.
        std.set("allocdim", ",projectnumber,");
        DynamicObject fee = BusinessDataServiceHelper.loadSingle(950503L, "pct_mfgfee");
        fee.set("projectnumber", 950801L);
        fee.set("projectcny", 1L);
        SaveServiceHelper.save(new DynamicObject[]{std, fee});

        ListView list = openList();
        list.itemClick("importalloc");
        DynamicObjectCollection bill = billOf(950503L);
        assertEquals(950801L, bill.get(0).getLong("projectnumber"));
        list.selectPks(bill.get(0).get("id"));
        list.itemClick("allocation");
        // The whole 300 goes to 950701, the only cost object that shares project 950801 with the
        // fee.
        assertEquals("950701:300", amounts(billOf(950503L), "allocamt"));
    }

    /** 集团账簿：列表也列出其法人集团账簿（组织二）的单据 */
    @Test
    void groupAccountListShowsItsMemberAccountsBills() {
        Set<Object> ids = new HashSet<>();
        for (long[] orgAccount : new long[][]{{100001L, 951001L}, {100002L, 951002L}}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_costcenterinalloc");
            bill.set("org", orgAccount[0]);
            bill.set("costaccount", orgAccount[1]);
            bill.set("period", 202401L);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            ids.add(bill.getPkValue());
        }
        ListView list = openList();
        list.search(Map.of("costaccount", "951001"));
        // Searching by group account 951001 alone must return the org 100002 bill under 951002 as
        // well; the set comparison ignores row order.
        assertEquals(ids, new HashSet<>(list.getRowPks()));
    }
}
