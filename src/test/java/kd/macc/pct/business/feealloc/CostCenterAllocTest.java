/*
 * Drives the between-cost-center allocation list and bill forms on a test host, then checks the
 * stored rows with QueryServiceHelper. Most tests follow the same order: import (importcollc),
 * select, allocate, then confirm or unconfirm. The helpers openList, importAndAllocate and
 * allocateWithDriver fix that order and always filter the list to org 100001 and cost account
 * 200002 first. Tests change data with SaveServiceHelper or DeleteServiceHelper before opening the
 * list, so the changed data is in place when import or allocation runs. Assertions pass the notice
 * list as their message, so a failure prints every notice that was raised.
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 成本中心间费用分配：引入、分配、确认与反确认、列表和单据的校验与自动分配
 */
class CostCenterAllocTest extends HostTest {

    /**
     * Runs before every test, so each test starts from the data loaded from base.json and
     * ccalloc.json.
     */
    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/ccalloc.json");
    }

    /**
     * Every list action below relies on this search having set org and cost account. Once the
     * cost-account filter is cleared, allocation answers only "请选择成本账簿。", as
     * refusedAllocationReleasesTheLockAndNeedsACostAccount shows.
     */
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
        // 两张费用归集单合成一张分配单，来源分录各一行
        assertEquals(2, bills.size());
        // Both rows belong to the one merged bill, so row 0 carries the bill-level fields. Its
        // amount is the two fees together: 60 + 40 = 100, the split that
        // importCopiesASingleAllocDimension makes visible.
        DynamicObject bill = bills.get(0);
        assertEquals(800001L, bill.getLong("costcenter"));
        assertEquals(950201L, bill.getLong("costdriver"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would not be equal.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("amount")));
        assertEquals("0", bill.getString("allocstatus"));
        // The list shows one row even though the query above returned two, because that query
        // joins the source entries.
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
        // Sorting by entryentity.seq keeps the rows in entry order, so they line up with the
        // expected array below.
        DynamicObjectCollection rows = QueryServiceHelper.query("pct_costcenteralloc",
                "allocstatus,entryentity.benefcostcenter benef,entryentity.allocvalue allocvalue,entryentity.allocamt allocamt",
                new QFilter[]{new QFilter("id", "=", billId)}, "entryentity.seq");
        assertEquals(3, rows.size());
        assertEquals("1", rows.get(0).getString("allocstatus"));
        // 100 按 1:1:4 分：16.67、16.67、66.67 合计 100.01，尾差 -0.01 计入比例最大的一行
        String[] expected = {"950001:16.67", "950002:16.67", "950003:66.66"};
        for (int i = 0; i < 3; i++) {
            // stripTrailingZeros removes the stored scale, and toPlainString avoids exponent form.
            // Without toPlainString, 100.00 would print as "1E+2".
            assertEquals(expected[i], rows.get(i).getLong("benef") + ":" + rows.get(i).getBigDecimal("allocamt").stripTrailingZeros().toPlainString());
        }
        // The null filter reads the only allocation report. Its task name "12" differs from the
        // "13" that inner allocation writes in CostCenterInAllocTest.
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,failcount,entryentity.result result", null);
        assertEquals("12", report.getString("taskname"));
        assertEquals("1", report.getString("result"));
        // The calculation report is stored under the bill's own id, with one allocrate row for
        // each of the three beneficiaries.
        assertEquals(3, QueryServiceHelper.query("cad_alloccalcreport", "entryentity.allocrate", new QFilter[]{new QFilter("id", "=", billId)}).size());
        list.itemClick("allocreport");
        // The cast assumes the report button opens a list form. Its custom parameters carry the
        // task name and the cost account 200002 of the current search.
        ListShowParameter shown = (ListShowParameter) list.lastShownForm();
        assertEquals("cad_allocreport|12|200002", shown.getBillFormId() + "|" + shown.getCustomParam("taskname") + "|" + shown.getCustomParam("accountId"));

        // 分配锁已释放，可再次分配；100 按 1:1:1 分，尾差计入比例最大的第一行
        DynamicObject diy = BusinessDataServiceHelper.loadSingle(950401L, "sca_diycostdriver");
        // Setting the third entry's quantity to 1 changes the driver values from 1:1:4 to 1:1:1.
        // Then 100/3 rounds to 33.33 three times, which sums to 99.99, so the +0.01 remainder goes
        // to the first of the tied rows, giving 33.34.
        diy.getDynamicObjectCollection("entryentity").get(2).set("entryqty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{diy});
        // Allocating the same bill again shows that the first run's lock was released. It also
        // shows that the entries are replaced rather than appended, since exactly three amounts
        // come back.
        list.selectAll();
        list.itemClick("allocation");
        assertEquals("分配成功。", list.lastNotice().text(), list.getNotices().toString());
        rows = QueryServiceHelper.query("pct_costcenteralloc", "entryentity.allocamt allocamt",
                new QFilter[]{new QFilter("id", "=", billId)}, "entryentity.seq");
        assertEquals("33.34,33.33,33.33", rows.stream().map(r -> r.getBigDecimal("allocamt").stripTrailingZeros().toPlainString())
                .collect(java.util.stream.Collectors.joining(",")));
    }

    @Test
    void unconfirmDeletesTheDownstreamInAllocBills() throws InterruptedException {
        ListView list = openList();
        Object billId = importAndAllocate(list);
        list.selectAll();
        list.itemClick("bar_confirm");
        DynamicObject bill = QueryServiceHelper.queryOne("pct_costcenteralloc", "allocstatus,billstatus,auditor", idIs(billId));
        // Allocation status, bill status and auditor are joined into one string, so a failure
        // shows all three values at once.
        assertEquals("2C10", bill.getString("allocstatus") + bill.getString("billstatus") + bill.getLong("auditor"));

        // 成本中心内分配引入已确认的间分配结果，每个受益成本中心一张
        ListView inList = Forms.openList("pct_costcenterinalloc", null);
        inList.search(Map.of("org", "100001", "costaccount", "200002"));
        inList.itemClick("importalloc");
        // Three bills, one for each beneficiary of the confirmed between-allocation bill.
        assertEquals(3, QueryServiceHelper.query("pct_costcenterinalloc", "id", new QFilter[]{new QFilter("srctype", "=", "B")}).size());

        // 下游有已确认的单据（直接分配的引入单自动确认）时不允许反确认
        list.selectAll();
        list.itemClick("bar_unconfirm");
        assertEquals("反确认失败，下游成本中心内分配单已经确认，不允许反确认。", list.lastNotice().text());
        // Only the directly allocated inner bill was confirmed automatically. Unconfirming it
        // removes the last confirmed downstream bill, so the next unconfirm reaches its prompt
        // instead of being refused.
        inList.selectPks(QueryServiceHelper.queryOne("pct_costcenterinalloc", "id", new QFilter[]{new QFilter("directalloc", "=", true)}).get("id"));
        inList.itemClick("bar_unconfirm");

        list.selectAll();
        list.itemClick("bar_unconfirm");
        assertEquals("反确认会删除下游分配单，请确认是否执行“反确认”操作。", list.lastConfirm().getMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes starts background work. awaitAll waits up to 30 seconds so the checks
        // below see the finished state, and the test fails if that work does not end in time.
        assertTrue(BackgroundTasks.current().awaitAll(30, TimeUnit.SECONDS));
        bill = QueryServiceHelper.queryOne("pct_costcenteralloc", "allocstatus,billstatus", idIs(billId));
        assertEquals("1A", bill.getString("allocstatus") + bill.getString("billstatus"));
        // The null filter covers every inner bill, so none is left after the deletion.
        assertTrue(QueryServiceHelper.query("pct_costcenterinalloc", "id", null).isEmpty());
    }

    @Test
    void editFormAllocatesOnOpenAndReimportIsRefusedOnceConfirmed() {
        // 账簿启用多工厂，费用归集单带生产组织
        DynamicObject account = BusinessDataServiceHelper.loadSingle(200002L, "cal_bd_costaccount");
        account.set("enablemulfactory", true);
        SaveServiceHelper.save(new DynamicObject[]{account});
        ListView list = openList();
        list.itemClick("importcollc");
        Object billId = list.getRowPks().get(0);
        list.selectAll();
        // Voucher generation is refused for an imported bill that is not yet allocated and
        // confirmed.
        list.itemClick("bar_voucher");
        assertEquals("操作失败，请选择已确认的单据。", list.lastNotice().text());
        // Opening the bill form runs the allocation itself, so no allocation click is needed; the
        // notice appears on the bill view.
        BillView bill = Forms.openBill("pct_costcenteralloc", billId);
        assertEquals("分配成功。", bill.lastNotice().text(), bill.getNotices().toString());
        assertEquals("1", bill.getModel().getDataEntity().getString("allocstatus"));
        // Confirming from the bill leaves a confirmed bill, and that is the condition under which
        // the re-import below is refused.
        assertTrue(bill.invokeOperation("op_confirm").isSuccess());

        list.itemClick("importcollc");
        assertEquals("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", list.lastNotice().text());
        // 拒绝时已释放引入锁，再次引入仍给出同样的提示
        list.itemClick("importcollc");
        assertEquals("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", list.lastNotice().text());

        // 单据上反确认只查单据所在生产组织的下游：其他生产组织已确认的直接分配单不妨碍
        ListView inList = Forms.openList("pct_costcenterinalloc", null);
        inList.search(Map.of("org", "100001", "costaccount", "200002"));
        inList.itemClick("importalloc");
        // Unlike the list test, no inner bill is unconfirmed first. Reaching the delete prompt
        // shows that the confirmed direct bill lies outside the organisation checked for this
        // bill.
        bill.invokeOperation("op_unconfirm");
        assertEquals("反确认会删除下游分配单，请确认是否执行“反确认”操作。", bill.lastConfirm().getMessage());
        bill.answerConfirm(MessageBoxResult.Yes);
        // The statuses are read from the form model after the answer, and "1A" is the same
        // unconfirmed state that the list test reads from the database.
        assertEquals("1A", bill.getModel().getDataEntity().getString("allocstatus") + bill.getModel().getDataEntity().getString("billstatus"));
    }

    @Test
    void importAndAllocationReportWhatIsMissing() {
        // 分配标准的成本动因被禁用：引入失败
        DynamicObject driver = BusinessDataServiceHelper.loadSingle(950201L, "cad_costdriver");
        // Status "B" disables the driver, which makes import fail; it is set back to "C" further
        // down.
        driver.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{driver});
        ListView list = openList();
        list.itemClick("importcollc");
        assertEquals("导入失败，“成本中心一”下水电费需要重新维护对应的分配标准。", list.lastNotice().text());
        // No bill is created at all when the standard's driver cannot be used.
        assertTrue(list.getRows().isEmpty());

        // 没有成本动因值：分配失败，单据仍未分配，分配报告记下失败原因
        driver.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{driver});
        // Removing every custom driver record for driver 950201 leaves the area driver without
        // values, so the allocation step fails.
        DeleteServiceHelper.delete("sca_diycostdriver", new QFilter[]{new QFilter("costdriver", "=", 950201L)});
        importAndAllocate(list);
        // Failures for one bill are prefixed with the bill number and a colon, which is why the
        // expected text is built from the billno read here.
        String billno = (String) list.getRows().get(0).get("billno");
        assertEquals(billno + ":成本动因“面积”没有取到分配对象的动因值。", list.lastNotice().text());
        assertEquals("0", list.getRows().get(0).getString("allocstatus"));
        // The report is written even when allocation fails, and it counts one failure.
        assertEquals(1, QueryServiceHelper.queryOne("cad_allocreport", "failcount", null).getInt("failcount"));
    }

    /** 分配：单据都未通过校验（非当前期间）时也释放分配锁；未选成本账簿时提示 */
    @Test
    void refusedAllocationReleasesTheLockAndNeedsACostAccount() {
        ListView list = openList();
        list.itemClick("importcollc");
        Object billId = list.getRowPks().get(0);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "pct_costcenteralloc");
        // Period 202312 is not the current period, so the period check rejects the bill.
        bill.set("period", 202312L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Searching by the new period keeps the row visible, so it can still be selected.
        list.search(Map.of("period", "202312"));
        // The refusal is repeated on purpose: if the first rejected run had kept the allocation
        // lock, the second click would not give the same period message.
        for (int i = 0; i < 2; i++) {
            list.selectPks(billId);
            list.itemClick("allocation");
            assertEquals(bill.getString("billno") + ":操作失败，不允许对非当前期间数据进行操作。", list.lastNotice().text(), list.getNotices().toString());
        }
        // An empty list clears the cost-account filter, which is the condition for the "请选择成本账簿。"
        // prompt.
        list.search(Map.of("costaccount", List.of()));
        list.selectPks(billId);
        list.itemClick("allocation");
        assertEquals("请选择成本账簿。", list.lastNotice().text());
    }

    private static QFilter[] idIs(Object id) {
        return new QFilter[]{new QFilter("id", "=", id)};
    }

    /** 集团账簿：列表也列出其法人集团账簿（组织二）的单据 */
    @Test
    void groupAccountListShowsItsMemberAccountsBills() {
        // The bills are saved directly without import: one for org 100001 under account 951001 and
        // one for org 100002 under account 951002.
        Set<Object> ids = new HashSet<>();
        for (long[] orgAccount : new long[][]{{100001L, 951001L}, {100002L, 951002L}}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_costcenteralloc");
            bill.set("org", orgAccount[0]);
            bill.set("costaccount", orgAccount[1]);
            bill.set("period", 202401L);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            ids.add(bill.getPkValue());
        }
        ListView list = openList();
        list.search(Map.of("costaccount", "951001"));
        // Comparing sets ignores row order but needs exactly these two bills, including org
        // 100002's bill under 951002.
        assertEquals(ids, new HashSet<>(list.getRowPks()));
    }

    /** 分配维度只有一个（项目）：按项目分单，单据带上项目 */
    @Test
    void importCopiesASingleAllocDimension() {
        DynamicObject std = BusinessDataServiceHelper.loadSingle(950301L, "sca_mfgfeeallocstdnew");
        // Making projectnumber the only allocation dimension and giving each of the two fees its
        // own project splits the import by project.
        std.set("allocdim", "projectnumber");
        SaveServiceHelper.save(new DynamicObject[]{std});
        for (long[] feeProject : new long[][]{{950501L, 950801L}, {950502L, 950802L}}) {
            DynamicObject fee = BusinessDataServiceHelper.loadSingle(feeProject[0], "pct_mfgfee");
            fee.set("projectnumber", feeProject[1]);
            SaveServiceHelper.save(new DynamicObject[]{fee});
        }
        openList().itemClick("importcollc");
        DynamicObjectCollection bills = QueryServiceHelper.query("pct_costcenteralloc", "projectnumber,amount",
                new QFilter[]{new QFilter("costcenter", "=", 800001L)}, "projectnumber");
        // Each project gets its own bill, 60 and 40, instead of the merged 100 of the first test.
        // The query is sorted by projectnumber so the order is fixed.
        assertEquals("950801:60,950802:40", bills.stream().map(b -> b.getLong("projectnumber") + ":"
                + b.getBigDecimal("amount").stripTrailingZeros().toPlainString()).collect(java.util.stream.Collectors.joining(",")));
    }

    /** 分配标准改用给定的成本动因，引入并分配，返回各受益成本中心的分配金额 */
    private String allocateWithDriver(long driverId) {
        // Loads extra drivers and points the first entry of standard 950301 at driverId before any
        // import, because the import reads the standard. The result is "beneficiary:amount" pairs
        // in entry order.
        host.load("fixture/ccalloc-drivers.json");
        DynamicObject std = BusinessDataServiceHelper.loadSingle(950301L, "sca_mfgfeeallocstdnew");
        std.getDynamicObjectCollection("entryentity").get(0).set("costdriver", driverId);
        SaveServiceHelper.save(new DynamicObject[]{std});
        ListView list = openList();
        Object billId = importAndAllocate(list);
        assertEquals("分配成功。", list.lastNotice().text(), list.getNotices().toString());
        return QueryServiceHelper.query("pct_costcenteralloc", "entryentity.benefcostcenter benef,entryentity.allocamt allocamt",
                new QFilter[]{new QFilter("id", "=", billId)}, "entryentity.seq").stream()
                .map(r -> r.getLong("benef") + ":" + r.getBigDecimal("allocamt").stripTrailingZeros().toPlainString())
                .collect(java.util.stream.Collectors.joining(","));
    }

    /** 复合动因“面积+人数”：只在一个动因中有值的受益成本中心取该动因的值（1:1:(4+2)） */
    @Test
    void complexDriverSumKeepsOneSidedValues() {
        // 1:1:(4+2) is 1:1:6, so 100/8 = 12.5 for each single share and 6 × 12.5 = 75, with no
        // remainder.
        assertEquals("950001:12.5,950002:12.5,950003:75", allocateWithDriver(950204L));
    }

    /** 关联资源的动因只取已审核的资源耗用单（未审核的二车间不参与） */
    @Test
    void resourceDriverCountsOnlyAuditedResourceUse() {
        // 950002 gets no entry at all, and the remaining 100 splits 1:3 into 25 and 75.
        assertEquals("950001:25,950003:75", allocateWithDriver(950205L));
    }
}
