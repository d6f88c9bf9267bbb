/*
 * Exercises the pct_matalloc material cost allocation bill against the base and matalloc fixtures,
 * through the list and bill views and by calling PctMatAllocHelper.doAlloc directly. Allocation
 * spreads a bill's quantity and amount over cost objects CO_A, CO_B and CO_C in proportion to the
 * cost driver's standard values. Confirmation then fills project currency amounts and is required
 * before vouchers can be generated. doAlloc takes bill ids, org, cost account, period and a params
 * map with "status" and an optional per-bill "costdriver" map; it returns a map holding
 * reportStatus and reportId.
 */
package kd.macc.pct.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.common.utils.PctMatAllocHelper;
import kd.macc.pct.HostTest;

/**
 * 物料费用归集单：按成本动因分配、手工分配与重新分配、确认与反确认、生成凭证校验、列表引入与上查
 */
class MatAllocTest extends HostTest {

    /**
     * Cost object ids from the matalloc fixture; rows keys its results by these.
     */
    private static final long CO_A = 1600101L;
    private static final long CO_B = 1600102L;
    private static final long CO_C = 1600103L;

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/matalloc.json");
    }

    private static ListView openList() {
        // Every list test works in org 100001 and cost account 200002.
        ListView list = Forms.openList("pct_matalloc", null);
        list.search(Map.of("org", "100001", "costaccount", "200002"));
        return list;
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pct_matalloc");
    }

    /** 成本对象 -> "数量/金额" */
    private static Map<Long, String> rows(DynamicObject bill) {
        Map<Long, String> rows = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            rows.put(row.getLong("costobejctentry.id"), plain(row.getBigDecimal("qty")) + "/" + plain(row.getBigDecimal("amount")));
        }
        return rows;
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros makes 10.00 and 10 both print as 10, so expected strings ignore
        // scale.
        return value.stripTrailingZeros().toPlainString();
    }

    /** 列表选两张共耗单据分配，按标准值4:1:1分摊，尾差计入标准值最大的一行；写分配报告；集团账簿的单据 */
    @Test
    void allocateTwoBillsByDriverWithRemainderOnLargest() {
        ListView list = openList();
        list.selectPks(1600601L, 1600602L);
        list.itemClick("toolbarap", "bar_allocate");
        assertTrue(list.getNoticeTexts("success").contains("分配操作完成。"), list.getNotices().toString());

        DynamicObject first = bill(1600601L);
        // A successful allocation sets allocstatus to 1.
        assertEquals("1", first.getString("allocstatus"));
        // With shares 4:1:1 of 6, bill 1600601 (10/100) gives CO_B and CO_C 10/6 rounded to 1.67
        // and 100/6 rounded to 16.67. CO_A takes the rest: 10-3.34=6.66 and 100-33.34=66.66. Bill
        // 1600602 (5/50) gives 0.83 and 8.33 each, leaving 3.34 and 33.34 for CO_A.
        assertEquals(Map.of(CO_A, "6.66/66.66", CO_B, "1.67/16.67", CO_C, "1.67/16.67"), rows(first));
        assertEquals(Map.of(CO_A, "3.34/33.34", CO_B, "0.83/8.33", CO_C, "0.83/8.33"), rows(bill(1600602L)));
        DynamicObject row = first.getDynamicObjectCollection("entryentity").get(0);
        // The first entry keeps subelement 710001 and records its driver value 4 in allocvalue.
        assertEquals(710001L, row.getLong("subelemententry.id"));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("allocvalue")));

        // The allocation report is opened by task name 11, and the stored report counts both bills
        // with no failures.
        list.itemClick("toolbarap", "allocreport");
        assertEquals("11", list.lastShownForm().getCustomParam("taskname"));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "billcount,failcount",
                new QFilter[]{new QFilter("taskname", "=", "11")});
        assertEquals(2, report.getInt("billcount"));
        assertEquals(0, report.getInt("failcount"));

        // 集团账簿（剔除加价）的单据：动因值取自其下法人集团账簿（组织二）的
        DynamicObject groupBill = bill(1600601L);
        // Moving the bill to account 1601201 and searching that account reallocates it to cost
        // object 600005 alone, which takes the full 10/100.
        groupBill.set("costaccount", 1601201L);
        SaveServiceHelper.save(new DynamicObject[]{groupBill});
        list.search(Map.of("costaccount", "1601201"));
        list.selectPks(1600601L);
        list.itemClick("toolbarap", "bar_allocate");
        assertEquals(Map.of(600005L, "10/100"), rows(bill(1600601L)), list.getNotices().toString());
    }

    /** 分配规则：分配维度只留项目相同的成本对象，利润中心不同的被剔除；复合动因按公式取值；无标准值的动因失败且单据不变 */
    @Test
    void dimensionAndProfitCenterFilterAndMissingDriverValues() {
        DynamicObject second = bill(1600602L);
        // Restricting the second bill's dimension to project 1600202 leaves only CO_B, which takes
        // the whole 5/50.
        second.set("allocdim", "projectnumber");
        second.set("projectnumber", 1600202L);
        DynamicObject first = bill(1600601L);
        // Profit center 100001 on the first bill drops CO_C, so 4:1 splits 10/100 into 8/80 and
        // 2/20.
        first.set("profitcenter", 100001L);
        SaveServiceHelper.save(new DynamicObject[]{first, second});

        Map<String, Object> params = new HashMap<>();
        params.put("status", "1");
        Map<String, Object> result = PctMatAllocHelper.doAlloc(List.of(1600601L, 1600602L), 100001L, 200002L, 202401L, params);
        // reportStatus is 1 when every bill succeeds and 2 below, where one bill fails.
        assertEquals("1", result.get("reportStatus"));
        assertEquals(Map.of(CO_B, "5/50"), rows(bill(1600602L)));
        assertEquals(Map.of(CO_A, "8/80", CO_B, "2/20"), rows(bill(1600601L)));

        // 复合动因 1600401+1600402*2 按公式取值（只在一个动因中有值的成本对象取该动因的值）；无标准值的动因失败
        first.set("profitcenter", 0L);
        SaveServiceHelper.save(new DynamicObject[]{first});
        // Per-bill drivers: the complex 1600404 for the first bill, and 1600403, which has no
        // standard values, for the second.
        params.put("costdriver", Map.of(1600601L, 1600404L, 1600602L, 1600403L));
        result = PctMatAllocHelper.doAlloc(List.of(1600601L, 1600602L), 100001L, 200002L, 202401L, params);
        assertEquals("2", result.get("reportStatus"));
        // The asserted amounts 42.86, 50 and 7.14 of 100 are in ratio 6:7:1, and the quantities
        // round the same shares of 10 to 4.29, 5 and 0.71.
        assertEquals(Map.of(CO_A, "4.29/42.86", CO_B, "5/50", CO_C, "0.71/7.14"), rows(bill(1600601L)));
        // The first bill takes the new driver, while the failed second bill keeps 1600401.
        assertEquals(1600404L, bill(1600601L).getLong("costdriver.id"));
        assertEquals(1600401L, bill(1600602L).getLong("costdriver.id"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(result.get("reportId"), "cad_allocreport");
        // Entry 1 of the report holds the second bill's failure message.
        assertEquals("分配标准“无标准值动因”没有对应的分配标准值。",
                report.getDynamicObjectCollection("entryentity").get(1).getString("message"));
    }

    /** 复合动因引用的复合动因再引用复合动因时逐层展开，(1600401+1600402*2)*2 按比例取值 */
    @Test
    void nestedComplexDriverIsExpandedToTheBottom() {
        List<DynamicObject> drivers = new ArrayList<>();
        // Driver 1600405 is just 1600404, and 1600406 is 1600405*2; saved as enabled complex
        // drivers, 1600406 expands to (1600401+1600402*2)*2.
        for (String[] d : new String[][]{{"1600405", "1600404"}, {"1600406", "1600405*2"}}) {
            DynamicObject driver = BusinessDataServiceHelper.newDynamicObject("cad_costdriver");
            driver.set("id", Long.valueOf(d[0]));
            driver.set("number", "CD" + d[0]);
            driver.set("name", "复合动因" + d[0]);
            driver.set("appnum", "pct");
            driver.set("status", "C");
            driver.set("enable", true);
            driver.set("allocclass", "COSTOBJECT");
            driver.set("iscomplexcd", true);
            driver.set("formula", d[1]);
            drivers.add(driver);
        }
        SaveServiceHelper.save(drivers.toArray(new DynamicObject[0]));
        Map<String, Object> params = new HashMap<>();
        params.put("status", "1");
        params.put("costdriver", Map.of(1600601L, 1600406L));
        Map<String, Object> result = PctMatAllocHelper.doAlloc(List.of(1600601L), 100001L, 200002L, 202401L, params);
        assertEquals("1", result.get("reportStatus"));
        // Doubling every value keeps the proportions, so the split equals the one produced by
        // 1600404.
        assertEquals(Map.of(CO_A, "4.29/42.86", CO_B, "5/50", CO_C, "0.71/7.14"), rows(bill(1600601L)));
    }

    /** 成本对象选择范围；行上数量、金额联动；手工分配；改分配标准确认后重新分配，取消后还原且再次修改仍提示 */
    @Test
    void manualAllocationAndReallocationOnDriverChange() {
        BillView view = Forms.openBill("pct_matalloc", 1600603L);
        // 可选成本对象：本成本中心已审核、正常的，不含已在行上的
        assertEquals(List.of(CO_C), Forms.candidateIds(view.f7("costobejctentry", 0)));
        // Quantity 2 gives amount 50, a unit price of 25; amount 30 over quantity 2 then
        // recomputes the price as 15.
        view.getModel().setValue("qty", new BigDecimal("2"), 0);
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("amount", 0)));
        view.getModel().setValue("amount", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) view.getModel().getValue("price", 0)));

        // Manual values 2, 4 and 2 split the bill 1:2:1, giving 1/25, 2/50 and 1/25, with
        // alloctype 2.
        view.getModel().setValue("allocvalue", new BigDecimal("2"), 0);
        view.getModel().setValue("allocvalue", new BigDecimal("4"), 1);
        // 新增的行没有成本子要素：手工分配时取物料的默认要素和子要素
        int added = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("costobejctentry", CO_C, added);
        view.getModel().setValue("allocvalue", new BigDecimal("2"), added);
        view.itemClick("tbmain", "bar_allocate");
        assertEquals("分配成功。", view.lastNotice().text());
        DynamicObject stored = bill(1600603L);
        assertEquals("2", stored.getString("alloctype"));
        assertEquals(Map.of(CO_A, "1/25", CO_B, "2/50", CO_C, "1/25"), rows(stored));
        // The added row gets subelement 710001 from the material defaults.
        assertEquals(710001L, stored.getDynamicObjectCollection("entryentity").get(added).getLong("subelemententry.id"));

        // A driver change asks for confirmation. Yes reallocates and saves at once: 4:1:1 over
        // 4/100 gives CO_B and CO_C 0.67/16.67 each and leaves 2.66/66.66 for CO_A, still on three
        // rows.
        view.getModel().setValue("costdriver", 1600401L);
        assertEquals("调整分配标准或分配维度时会重新分配。确认调整？", view.lastConfirm().getMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        stored = bill(1600603L);
        assertEquals(1600401L, stored.getLong("costdriver.id"));
        assertEquals(Map.of(CO_A, "2.66/66.66", CO_B, "0.67/16.67", CO_C, "0.67/16.67"), rows(stored));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));

        view.getModel().setValue("costdriver", 1600402L);
        // Cancel restores driver 1600401 on the model, and the next change raises the confirmation
        // again.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1600401L, view.getModel().getDataEntity().getLong("costdriver.id"));
        int confirms = view.getConfirms().size();
        view.getModel().setValue("costdriver", 1600402L);
        assertEquals(confirms + 1, view.getConfirms().size());

        // 所选标准没有标准值：分配失败，仍为原标准
        view.answerConfirm(MessageBoxResult.Cancel);
        // Driver 1600403 has no standard values, so answering Yes yields two error notices and the
        // stored driver stays 1600401.
        view.getModel().setValue("costdriver", 1600403L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getNoticeTexts("error").contains("分配失败，请查看分配报告。"), view.getNotices().toString());
        assertTrue(view.getNoticeTexts("error").contains("所选分配标准无标准值动因没有对应的分配标准值，请维护后再进行修改分配标准。"),
                view.getNotices().toString());
        assertEquals(1600401L, bill(1600603L).getLong("costdriver.id"));
    }

    /** 确认补齐项目币别、汇率、项目币金额；已生成凭证的不能反确认，凭证删除后可反确认 */
    @Test
    void confirmFillsProjectAmountsAndUnconfirmRefusedWithVoucher() {
        ListView list = openList();
        list.selectPks(1600603L);
        // Confirmation sets allocstatus 2 and billstatus C.
        list.itemClick("toolbarap", "bar_confirm");
        DynamicObject stored = bill(1600603L);
        assertEquals("2", stored.getString("allocstatus"));
        assertEquals("C", stored.getString("billstatus"));
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        assertEquals(1L, rows.get(0).getLong("projectcny.id"));
        assertEquals(0, new BigDecimal("25").compareTo(rows.get(0).getBigDecimal("projectamt")));
        // Row 1 uses a different project currency from row 0, so it also gets a rate table, a rate
        // and a converted project amount.
        assertEquals(2L, rows.get(1).getLong("projectcny.id"));
        assertEquals(1600301L, rows.get(1).getLong("exratetable.id"));
        assertEquals(0, new BigDecimal("0.14").compareTo(rows.get(1).getBigDecimal("exchrate")));
        assertEquals(0, new BigDecimal("10.50").compareTo(rows.get(1).getBigDecimal("projectamt")));

        // A non-blank vouchernum alone makes unconfirm refuse and keep allocstatus 2.
        stored.set("vouchernum", "PZ-0001");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        list.selectPks(1600603L);
        list.itemClick("toolbarap", "bar_unconfirm");
        assertTrue(list.lastNotice().text().contains("单据“MA-03”已生成凭证，不能反确认。"), list.lastNotice().text());
        assertEquals("2", bill(1600603L).getString("allocstatus"));

        stored = bill(1600603L);
        // A single space, the same value a voucher delete writes, lets unconfirm return the bill
        // to allocstatus 1 and billstatus A, with no audit date.
        stored.set("vouchernum", " ");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        list.selectPks(1600603L);
        list.itemClick("toolbarap", "bar_unconfirm");
        stored = bill(1600603L);
        assertEquals("1", stored.getString("allocstatus"));
        assertEquals("A", stored.getString("billstatus"));
        assertNull(stored.getDate("auditdate"));
    }

    /** 列表生成凭证前须全部已确认；已确认但非当前期间的单据由校验器拒绝 */
    @Test
    void generateVoucherNeedsConfirmedBillsOfCurrentPeriod() {
        ListView list = openList();
        list.selectPks(1600601L);
        // The list refuses before any operation runs, so no OperationResult is recorded.
        list.itemClick("toolbarap", "bar_voucher");
        assertEquals("单据“MA-01”的分配状态不是已确认状态，不能生成凭证。", list.lastNotice().text());
        assertTrue(list.getOperationResults().isEmpty());

        // Bill 1600605 is confirmed but outside the current period, so it reaches the operation
        // and the validator fails it.
        list.search(Map.of("allocstatus", "2"));
        list.selectPks(1600605L);
        list.itemClick("toolbarap", "bar_voucher");
        OperationResult result = list.getOperationResults().get(0);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("单据“MA-05”非成本账簿当前期间，不能生成凭证。"), result.getMessage());
    }

    /** 列表引入物料耗用（直接耗用找到成本对象、共耗取分配标准），重复引入不重复生成；上查源单；查看归集报告 */
    @Test
    void importMaterialUseThenTraceUpAndReports() {
        ListView list = openList();
        // Importing twice must still leave only two imported bills from source 1600801.
        list.itemClick("toolbarap", "importcollc");
        assertTrue(list.getNoticeTexts("success").contains("引入成功2条。"), list.getNotices().toString());
        list.itemClick("toolbarap", "importcollc");

        DynamicObjectCollection imported = QueryServiceHelper.query("pct_matalloc",
                "id,usetype,costobject.id costobject,costdriver.id costdriver,allocstatus,useamount",
                new QFilter[]{new QFilter("sourcebillid", "=", 1600801L), new QFilter("srcbillentryid", ">", 0L)}, "useamount");
        assertEquals(2, imported.size());
        DynamicObject direct = imported.get(0);
        assertEquals("1", direct.getString("usetype"));
        assertEquals(CO_A, direct.getLong("costobject"));
        assertEquals("1", direct.getString("allocstatus"));
        // The direct-use bill is created already allocated to CO_A, whereas the shared one keeps
        // driver 1600401 and allocstatus 0.
        assertEquals(Map.of(CO_A, "2/30"), rows(bill(direct.getLong("id"))));
        DynamicObject shared = imported.get(1);
        assertEquals("2", shared.getString("usetype"));
        assertEquals(1600401L, shared.getLong("costdriver"));
        assertEquals("0", shared.getString("allocstatus"));

        list.selectPks(shared.getLong("id"));
        // Trace-up opens the source im_materialreqoutbill 1600801.
        list.itemClick("toolbarap", "bar_trackup");
        BaseShowParameter source = (BaseShowParameter) list.lastShownForm();
        assertEquals("im_materialreqoutbill", source.getFormId());
        assertEquals(1600801L, source.getPkId());

        // colreport opens the collection report with colobj PCT_MATALLOC.
        list.itemClick("toolbarap", "colreport");
        assertEquals("PCT_MATALLOC", list.lastShownForm().getCustomParam("colobj"));
    }

    /** 校验与权限：直接耗用的单据不能分配，未分配的单据不能确认，无新增权限不能引入 */
    @Test
    void refusalsWithTheirMessages() {
        ListView list = openList();
        list.selectPks(1600604L);
        // Bill 1600604 already names a cost object, so allocate fails.
        list.itemClick("toolbarap", "bar_allocate");
        OperationResult allocate = list.getOperationResults().get(0);
        assertFalse(allocate.isSuccess());
        assertTrue(allocate.getMessage().contains("不能分配。当前单据已指定成本核算对象。"), allocate.getMessage());

        list.selectPks(1600601L);
        list.itemClick("toolbarap", "bar_confirm");
        // getOperationResults accumulates over the list's clicks, so index 1 is the confirm
        // result; that one result carries both messages.
        OperationResult confirm = list.getOperationResults().get(1);
        assertTrue(confirm.getMessage().contains("分配状态不是“已分配”，不能确认。"), confirm.getMessage());
        assertTrue(confirm.getMessage().contains("金额与分配明细金额合计不一致，不能确认。"), confirm.getMessage());

        // Deleting user permission record 1601102 removes the add right: import stops with a
        // notice, no progress form opens and no bill is imported.
        DeleteServiceHelper.delete("perm_userperm",
                new QFilter[]{new QFilter("id", "=", 1601102L)});
        list.itemClick("toolbarap", "importcollc");
        assertEquals("无“物料费用归集”的“新增”权限，请联系管理员。", list.lastNotice().text());
        assertTrue(list.getShownForms().stream().noneMatch(f -> "cad_progress".equals(f.getFormId())));
        assertFalse(QueryServiceHelper.exists("pct_matalloc", new QFilter[]{new QFilter("sourcebillid", "=", 1600801L),
                new QFilter("srcbillentryid", ">", 0L)}));
    }

    /** 分配规则：只按成本中心组维护标准值的动因，与按成本中心维护的动因同批分配时也取到组内成本中心的标准值 */
    @Test
    void groupOnlyDriverValuesKeptBesideCenterDriver() {
        // Loads extra driver values on top of the fixtures from start.
        host.load("fixture/matalloc-drivers.json");
        Map<String, Object> params = new HashMap<>();
        params.put("status", "1");
        params.put("costdriver", Map.of(1600601L, 1600401L, 1600602L, 1600403L));
        Map<String, Object> result = PctMatAllocHelper.doAlloc(List.of(1600601L, 1600602L), 100001L, 200002L, 202401L, params);
        assertEquals("1", result.get("reportStatus"));
        // With these values loaded, driver 1600403 still splits the second bill equally, 2.5/25
        // each.
        assertEquals(Map.of(CO_A, "2.5/25", CO_B, "2.5/25"), rows(bill(1600602L)));
    }

    /** 多工厂：复合动因 1600411/1600412 按生产组织分别相除（A：10/2+30/8=8.75，B：10/4=2.5） */
    @Test
    void complexDriverDivisionKeepsManufacturingOrgsApart() {
        host.load("fixture/matalloc-drivers.json");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(200002L, "cal_bd_costaccount");
        // With multiple factories enabled, A's 8.75 and B's 2.5 make 11.25, so 10/100 splits as
        // 8.75/11.25 = 7.78/77.78 and 2.22/22.22.
        account.set("enablemulfactory", true);
        SaveServiceHelper.save(new DynamicObject[]{account});
        Map<String, Object> params = new HashMap<>();
        params.put("status", "1");
        params.put("costdriver", Map.of(1600601L, 1600413L));
        assertEquals("1", PctMatAllocHelper.doAlloc(List.of(1600601L), 100001L, 200002L, 202401L, params).get("reportStatus"));
        assertEquals(Map.of(CO_A, "7.78/77.78", CO_B, "2.22/22.22"), rows(bill(1600601L)));
    }
}
