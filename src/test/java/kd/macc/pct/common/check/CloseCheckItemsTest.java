/*
 * Runs single close-account check items the way the close executor does: it builds a check context
 * for org, cost account and period, gets the check action for one item id, executes it and reads
 * the SingleCalcCheckContext. Each test first checks fixture data and expects a pass. It then
 * changes data by saving, deleting or importing bills, reruns the same item id and asserts the
 * summary result and the detail lines. The item id decides which check runs, so each test pairs
 * item ids with the data it changes.
 */
package kd.macc.pct.common.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;
import kd.macc.pct.formplugin.closeaccount.PctCloseAccountCheckExecutor;
import kd.macc.pct.HostTest;

/**
 * 结账检查项（材料分配单确认检查见 CloseAccountTest）：由检查框架按检查项行运行，干净数据通过，造出的问题被找出
 */
class CloseCheckItemsTest extends HostTest {

    /** 按结账检查类型的检查项行取出检查类并运行（结账执行器的做法） */
    private static SingleCalcCheckContext check(long itemId, long org, long account, long period) {
        // The context is built from org, cost account, period and app; the check type
        // "pct_closeaccount" and a single-item list make the returned action list hold exactly the
        // action for itemId, taken at index 0.
        CalcCheckContext context = PctCloseAccountCheckExecutor.buildCalcCheckContext(org, account, period, "pct");
        AbstractSingleCalcCheckAction action = (AbstractSingleCalcCheckAction) CalcCheckHelper
                .getCheckActionList(context, List.of(itemId), "pct_closeaccount", "pct").get(0);
        // execute fills the action's single check context, which carries the pass flag, level,
        // summary and details read by the tests.
        action.execute();
        return action.getSingleCheckContext();
    }

    private static List<String> details(SingleCalcCheckContext result) {
        // Keeps the detail order of the result, so tests comparing whole lists also check the
        // order.
        List<String> texts = new ArrayList<>();
        for (CalcCheckDetailResultInfo info : result.getCheckDetailResult()) {
            texts.add(info.getCheckDetailResult());
        }
        return texts;
    }

    /**
     * Creates and saves a bill with org 100001; extra values must come in name/value pairs, e.g.
     * ("period", 202401L, "auditdate", "2024-01-28") sets two fields, and an odd count reads past
     * the array end.
     */
    private static DynamicObject bill(String entity, String billNo, long account, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", 100001L);
        bill.set("costaccount", account);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject first(String entity, QFilter filter) {
        // Loads only the id, ordered by billno, and takes element 0; at least one bill must match,
        // or the array access throws.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}, "billno")[0];
    }

    /** 系统引入的资源耗用量与工序汇报一致；改了数量的归集单与源单有差异 */
    @Test
    void resourceUseMatchesProcessReportsUntilChanged() {
        startHost("fixture/base.json", "fixture/bills.json");
        // 工序汇报 PR002 的成本对象下期才记账，引入时会失败：先让它本期可用
        DynamicObject costObject = BusinessDataServiceHelper.loadSingle(910502L, "cad_costobject");
        costObject.set("bookdate", "2024-01-10");
        SaveServiceHelper.save(new DynamicObject[]{costObject});
        // Imports resource use for cost center 910101 only after the book date change above, so
        // PR002 is imported too.
        ResourceUseServiceHelper.importResourceUse(null, 100001L, 200002L, List.of(910101L), null, "pct", null);
        SingleCalcCheckContext clean = check(1939000001L, 100001L, 200002L, 202401L);
        assertTrue(clean.isPass(), details(clean).toString());

        DynamicObject collected = first("pct_resourceuse", new QFilter("srcbillid", "=", 910902L));
        // Changes the first entry's factuse to 5 so the stored amount no longer equals source bill
        // PR002.
        collected.getDynamicObjectCollection("entryentity").get(0).set("factuse", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[]{collected});
        SingleCalcCheckContext result = check(1939000001L, 100001L, 200002L, 202401L);
        assertFalse(result.isPass());
        assertEquals(List.of("归集单" + collected.getString("billno") + "与源单PR002数据存在差异。"), details(result));
    }

    /** 系统引入的材料耗用与领料单一致；删掉一张归集单后源单行没有归集单 */
    @Test
    void materialUseMatchesRequisitionsUntilBillDeleted() {
        startHost("fixture/base.json", "fixture/matalloc.json");
        // Importing the material use of cost center 800001 gives the clean state that the check
        // passes on.
        MatUseServiceHelper.importMatUse(null, 100001L, 200002L, List.of(800001L), null, "pct", "pct_matalloc", null);
        assertTrue(check(1939000002L, 100001L, 200002L, 202401L).isPass());

        // Deleting the bill made from source entry 1600812 leaves source MR-01 without a bill.
        DeleteServiceHelper.delete("pct_matalloc", new QFilter[]{new QFilter("srcbillentryid", "=", 1600812L)});
        SingleCalcCheckContext result = check(1939000002L, 100001L, 200002L, 202401L);
        assertFalse(result.isPass());
        // getCheckResult is the one summary line; the per-bill lines come from details.
        assertEquals("归集单与源单数据存在差异。", result.getCheckResult());
        assertEquals(List.of("源单MR-01不存在归集单。"), details(result));
    }

    /** 凭证按方案归集后，没有源单的系统归集单和金额被改的归集单都被找出；集团组织对下属组织成本中心的源单 */
    @Test
    void feeCollectionFindsBillsWithoutSourceAndChangedAmounts() {
        startHost("fixture/base.json", "fixture/bills.json");
        // The map gives the period per cost account id, keyed as a string ("200003" to 202401),
        // plus the app under "appnum".
        MfgfeeBillImportHelper.importMfgFeeBillBySys(100002L, Set.of(200003L), List.of(910102L),
                Map.of("200003", 202401L, "appnum", "pct"), null);
        SingleCalcCheckContext result = check(1939000003L, 100002L, 200003L, 202401L);
        assertEquals(List.of("归集单FEE-001不存在源单。"), details(result));

        // After bill 911501 is deleted the check passes, so FEE-001 was the only bill without a
        // source.
        DeleteServiceHelper.delete("pct_mfgfee", new QFilter[]{new QFilter("id", "=", 911501L)});
        assertTrue(check(1939000003L, 100002L, 200003L, 202401L).isPass());
        DynamicObject collected = first("pct_mfgfee", new QFilter("srcbillentryid", "=", 911012L));
        // A total of 55 differs from source V001's amount, which the check reports under the
        // bill's own number.
        collected.set("totalamount", new BigDecimal("55"));
        SaveServiceHelper.save(new DynamicObject[]{collected});
        result = check(1939000003L, 100002L, 200003L, 202401L);
        assertFalse(result.isPass());
        assertEquals(List.of("归集单" + collected.getString("billno") + "与源单V001数据存在差异。"), details(result));

        // 集团组织取下属组织的成本中心：组织一的凭证V004记在组织二的成本中心上，尚未归集
        assertEquals(List.of("源单V004不存在归集单。"), details(check(1939000003L, 100001L, 200002L, 202401L)));
    }

    /** 分配时点早于后续步骤时通过；其后又审核的材料分配单晚于成本中心内分配和费用结转 */
    @Test
    void allocationTimePointsAfterLaterSteps() {
        startHost("fixture/base.json", "fixture/ccalloc.json", "fixture/close.json");
        assertTrue(check(1939000004L, 100001L, 200002L, 202401L).isPass());
        assertTrue(check(1939000005L, 100001L, 200002L, 202401L).isPass());

        // A material allocation bill audited on 2024-01-28 in period 202401 is later than both the
        // in-allocation and the fee transfer time points, so items 4 and 5 both fail.
        bill("pct_matalloc", "MA-10", 200002L, "period", 202401L, "auditdate", "2024-01-28");
        SingleCalcCheckContext ccAlloc = check(1939000004L, 100001L, 200002L, 202401L);
        assertFalse(ccAlloc.isPass());
        // The failing time point check reports level "1".
        assertEquals("1", ccAlloc.getCheckLevel());
        assertEquals("项目费用归集时点晚于成本中心内分配时点。", ccAlloc.getCheckResult());
        SingleCalcCheckContext feeTrans = check(1939000005L, 100001L, 200002L, 202401L);
        assertEquals("存在1项费用分配时点晚于项目费用结转时点。", feeTrans.getCheckResult());
        assertTrue(details(feeTrans).get(0).startsWith("核算组织核算组织一成本账簿账簿二（初始化中）“物料费用分配”时点晚于"));
    }

    /** 费用都已分配且分配单已确认时通过；未确认的分配单和未分配的归集单被列出 */
    @Test
    void feeAllocationCompleteListsUnallocatedAndUnconfirmedBills() {
        startHost("fixture/base.json", "fixture/ccalloc.json", "fixture/close.json");
        assertTrue(check(1939000006L, 100001L, 200002L, 202401L).isPass());

        // Adds an unallocated fee bill; with CIA-1's allocstatus set to "1" just below, the
        // summary counts 2 bills: FEE-15 and CIA-1.
        bill("pct_mfgfee", "FEE-15", 200002L, "period", 202401L, "costcenter", 800001L, "expenseitem", 950101L,
                "totalamount", new BigDecimal("5"), "posttype", "REAL");
        DynamicObject inner = BusinessDataServiceHelper.loadSingle(1931201L, "pct_costcenterinalloc");
        inner.set("allocstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{inner});
        SingleCalcCheckContext result = check(1939000006L, 100001L, 200002L, 202401L);
        assertEquals("核算组织核算组织一成本账簿账簿二（初始化中）存在2张单据未完成实际费用分配。", result.getCheckResult());
        assertEquals(List.of("核算组织核算组织一成本账簿账簿二（初始化中）单据“FEE-15”未完成实际费用分配。",
                "核算组织核算组织一成本账簿账簿二（初始化中）成本中心内分配单据“CIA-1”未完成实际费用分配。"), details(result));
    }

    /** 成本中心间、成本中心内分配单与其来源一致时通过；新增归集单、缺少内分配单时找出差异 */
    @Test
    void costCenterAllocationImportsMatchTheirSources() {
        startHost("fixture/base.json", "fixture/ccalloc.json", "fixture/close.json");
        assertTrue(check(1939000007L, 100001L, 200002L, 202401L).isPass());
        assertTrue(check(1939000008L, 100001L, 200002L, 202401L).isPass());

        // FEE-15 is booked on the same cost center and expense item as FEE-11 and FEE-12, so the
        // between-allocation check lists all three against CCA-1.
        bill("pct_mfgfee", "FEE-15", 200002L, "period", 202401L, "costcenter", 800001L, "expenseitem", 950101L,
                "totalamount", new BigDecimal("5"), "posttype", "REAL");
        SingleCalcCheckContext between = check(1939000007L, 100001L, 200002L, 202401L);
        assertEquals("成本中心间分配单导入费用存在差异。", between.getCheckResult());
        assertEquals(List.of("成本中心“编码：CC01，名称：成本中心一”下，费用项目“编码：FY01，名称：水电费”归集的费用与分配单存在差异，"
                + "归集单单号：FEE-11,FEE-12,FEE-15、分配单单号：CCA-1。"), details(between));

        // Removing this in-allocation bill makes CCA-1 look as if it was never imported into
        // in-allocation.
        DeleteServiceHelper.delete("pct_costcenterinalloc", new QFilter[]{new QFilter("id", "=", 1931204L)});
        SingleCalcCheckContext inner = check(1939000008L, 100001L, 200002L, 202401L);
        assertFalse(inner.isPass());
        assertEquals(List.of("成本中心间费用分配单CCA-1费用未导入到成本中心内费用分配，请重新导入。"), details(inner));
    }
}
