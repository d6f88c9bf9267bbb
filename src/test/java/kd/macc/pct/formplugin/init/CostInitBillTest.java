/*
 * Checks the cost item opening bill (pct_init): defaults, totals and F7 choices while entering
 * from the list; the save, submit and audit sequence; the list's account filter; and the
 * validators. newBillFromList builds the same two-row bill for several tests, so all of them start
 * from the same amounts. The tests use both the form view and direct operation calls, which reach
 * the validators without the form.
 */
package kd.macc.pct.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 归集项期初：列表、录入、保存提交审核
 */
class CostInitBillTest extends HostTest {

    /**
     * Only the base fixture is loaded, and no current org is set.
     */
    @BeforeEach
    void start() {
        startHost("fixture/base.json");
    }

    /** 列表选组织和初始化中的账簿后新增，录入两行 */
    private BillView newBillFromList() {
        ListView list = Forms.openList("pct_init", null);
        list.search(Map.of("org", "100001", "costaccount", "200002"));
        list.invokeOperation("new");
        BillView bill = list.openLastShown();
        bill.getModel().setValue("costobject", 600001L);
        // Adds two entry rows with the same sub-element and amounts 100 and 50 in both amount
        // columns, so each header total starts at 150.
        for (String amount : new String[]{"100.00", "50.00"}) {
            // createNewEntryRow returns the new row's index, which the setValue calls then use.
            int row = bill.getModel().createNewEntryRow("entryentity");
            bill.getModel().setValue("subelement", 710001L, row);
            bill.getModel().setValue("uncarryamount", new BigDecimal(amount), row);
            bill.getModel().setValue("uncarryprojectamount", new BigDecimal(amount), row);
        }
        return bill;
    }

    @Test
    void enterBillTotalsFollowEntryAmounts() {
        BillView bill = newBillFromList();
        DynamicObject data = bill.getModel().getDataEntity(true);
        assertEquals(100001L, data.getLong("org.id"));
        assertEquals(200002L, data.getLong("costaccount.id"));
        assertEquals(1L, data.getLong("currency.id"));
        // 项目币别取成本对象项目的币别，要素取自子要素
        assertEquals(2L, data.getLong("projectcurrency.id"));
        assertEquals(700001L, data.getDynamicObjectCollection("entryentity").get(0).getLong("element.id"));
        assertEquals(0, new BigDecimal("150").compareTo(data.getBigDecimal("totaluncarryamount")));

        // Changing row 1 from 50 to 20 gives 100 + 20 = 120. The project total stays 150 because
        // only uncarryamount changed.
        bill.getModel().setValue("uncarryamount", new BigDecimal("20"), 1);
        assertEquals(0, new BigDecimal("120").compareTo(data.getBigDecimal("totaluncarryamount")));
        assertEquals(0, new BigDecimal("150").compareTo(data.getBigDecimal("totaluncarryprojectamount")));

        // 成本对象只可选本组织、本账簿的已审核成本对象
        List<Object> offered = Forms.candidateIds(bill.f7("costobject"));
        // A List is compared, so the order of the offered cost objects matters too.
        assertEquals(List.of(600001L, 600002L, 600003L), offered);
    }

    @Test
    void newBillWithoutListAccountTakesTheOrgsInitialisedAccount() {
        // 组织二的账簿结束初始化后，不带账簿新增时默认该账簿
        DynamicObject startCost = BusinessDataServiceHelper.loadSingle(300002L, "sca_startstdcost");
        startCost.getDynamicObjectCollection("entryentity").get(0).set("isinit", true);
        SaveServiceHelper.save(new DynamicObject[]{startCost});
        // The bill is opened with only an org, so the cost account must come from the org's
        // initialised account, 200003.
        BillView bill = Forms.openBill("pct_init", Map.of("org", "100002"));
        assertEquals(200003L, bill.getModel().getDataEntity(true).getLong("costaccount.id"));
    }

    @Test
    void saveSubmitAuditStoresTheBill() {
        BillView bill = newBillFromList();
        // The operations run in order. The operation name is the failure message, so a failure
        // shows which step broke.
        for (String op : new String[]{"save", "submit", "audit"}) {
            assertTrue(bill.invokeOperation(op).isSuccess(), op);
        }
        // Reloading from the store confirms audit reached status C with a bill number and both
        // entry rows saved.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "pct_init");
        assertEquals("C", stored.getString("billstatus"));
        assertFalse(stored.getString("billno").isEmpty());
        assertEquals(0, new BigDecimal("150").compareTo(stored.getBigDecimal("totaluncarryamount")));
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
        assertEquals(10L, stored.getLong("auditor.id"));
    }

    @Test
    void listOffersInitialisedAccountsAndRefusesOperationsAfterInitEnd() {
        ListView list = Forms.openList("pct_init", null);
        // The filter combo lists 200002 first, then 200001. Order is part of the check.
        List<String> accounts = list.getFilterColumn("costaccount").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(List.of("200002", "200001"), accounts);

        list.search(Map.of("costaccount", "200001"));
        list.invokeOperation("new");
        // Account 200001 has finished initialisation, so "new" is refused with a notice and no
        // bill form opens.
        assertEquals("新增失败，成本账簿已结束初始化。", list.lastNotice().text());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void validatorsRefuseWithTheirMessages() {
        BillView bill = newBillFromList();
        DynamicObject data = bill.getModel().getDataEntity(true);

        // 提交时表头合计与分录不符
        data.set("totalcarryamount", new BigDecimal("9"));
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "pct_init", new Object[]{data}, null);
        assertFalse(submit.isSuccess());
        assertTrue(submit.getMessage().contains("结转累计金额不等于成本信息结转累计金额之和"), submit.getMessage());

        // 已结束初始化的账簿、已财务关闭的成本对象录入未结转金额
        data.set("costaccount", 200001L);
        data.set("costobject", 600003L);
        OperationResult save = OperationServiceHelper.executeOperate("save", "pct_init", new Object[]{data}, null);
        assertFalse(save.isSuccess());
        assertTrue(save.getMessage().contains("保存失败，成本账簿已结束初始化。"), save.getMessage());
        assertTrue(save.getMessage().contains("第1行已财务关闭的成本核算对象不能录入未结转金额。"), save.getMessage());
    }
}
