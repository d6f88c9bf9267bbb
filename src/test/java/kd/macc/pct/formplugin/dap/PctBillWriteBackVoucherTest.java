/*
 * Runs the voucher write-back for several pct bill types through VoucherWriteBacks, passing a map
 * of bill id to voucher id, then reloads each bill to see what was written. A run returns a map of
 * refused bill ids to messages, which is empty when every bill was written back. Create, and later
 * Submit and AdjustBillno, copy the voucher's current billno onto the bill; renumber changes that
 * billno between steps. Delete clears the number and the generated flag unless the voucher lies
 * outside the account's current period.
 */
package kd.macc.pct.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.dap.VoucherWriteBacks;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 凭证回写：生成、提交、断号整理、删除凭证时回写单据的凭证号与已生成凭证标识
 */
class PctBillWriteBackVoucherTest extends HostTest {

    @BeforeEach
    void start() {
        startHost("fixture/base.json", "fixture/voucher.json");
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** 凭证系统改了凭证号 */
    private static void renumber(long voucherId, String number) {
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        voucher.set("billno", number);
        SaveServiceHelper.save(new DynamicObject[]{voucher});
    }

    @Test
    void voucherCreatedSubmittedRenumberedAndDeletedIsWrittenBackOnTheBill() {
        // 单据、凭证、凭证号
        Object[][] cases = {{"pct_matalloc", 1200101L, 1200301L, "0001"}, {"pct_costtranresult", 1200201L, 1200302L, "0002"}};
        // Both bill types go through the same four steps, and each assertion names the entity so a
        // failure shows which one broke.
        for (Object[] c : cases) {
            String entity = (String) c[0];
            long billId = (Long) c[1];
            long voucherId = (Long) c[2];
            Map<Long, Long> billToVoucher = Map.of(billId, voucherId);

            assertTrue(VoucherWriteBacks.run(entity, VoucherOperation.Create, billToVoucher).isEmpty());
            DynamicObject created = bill(entity, billId);
            assertEquals(c[3], created.getString("vouchernum"), entity);
            assertTrue(created.getBoolean("creatvoucher"), entity);

            // Submit must pick up a number changed in the voucher system after creation.
            renumber(voucherId, "0005");
            VoucherWriteBacks.run(entity, VoucherOperation.Submit, billToVoucher);
            assertEquals("0005", bill(entity, billId).getString("vouchernum"), entity);

            // AdjustBillno refreshes the number without clearing creatvoucher.
            renumber(voucherId, "0003");
            VoucherWriteBacks.run(entity, VoucherOperation.AdjustBillno, billToVoucher);
            assertEquals("0003", bill(entity, billId).getString("vouchernum"), entity);
            assertTrue(bill(entity, billId).getBoolean("creatvoucher"), entity);

            assertTrue(VoucherWriteBacks.run(entity, VoucherOperation.Delete, billToVoucher).isEmpty());
            DynamicObject deleted = bill(entity, billId);
            // Delete resets vouchernum to a single space rather than null or empty, and clears
            // creatvoucher.
            assertEquals(" ", deleted.getString("vouchernum"), entity);
            assertFalse(deleted.getBoolean("creatvoucher"), entity);
        }
    }

    /** 成本中心间、内分配单回写凭证号，之后不能反确认；项目费用结转单回写凭证id与已生成凭证标识 */
    @Test
    void voucherOnAllocationBillsAndFeeTransferResultIsWrittenBack() {
        Object[][] cases = {{"pct_costcenteralloc", 1200401L}, {"pct_costcenterinalloc", 1200501L}};
        for (Object[] c : cases) {
            String entity = (String) c[0];
            assertTrue(VoucherWriteBacks.run(entity, VoucherOperation.Create, Map.of((Long) c[1], 1200301L)).isEmpty());
            assertEquals("0001", bill(entity, (Long) c[1]).getString("vouchernum"), entity);
            // Once vouchernum has been written back, op_unconfirm on the allocation bill fails
            // with the voucher message.
            OperationResult unconfirm = OperationServiceHelper.executeOperate("op_unconfirm", entity, new Object[]{c[1]}, null);
            assertFalse(unconfirm.isSuccess(), entity);
            assertTrue(unconfirm.getMessage().contains("已生成凭证，不能进行反确认。"), unconfirm.getMessage());
        }

        Map<Long, Long> feeTrans = Map.of(1200601L, 1200302L);
        // pct_feetransresult keeps the voucher id in voucherid instead of a number; Delete sets it
        // to 0.
        VoucherWriteBacks.run("pct_feetransresult", VoucherOperation.Create, feeTrans);
        DynamicObject created = bill("pct_feetransresult", 1200601L);
        assertEquals(1200302L, created.getLong("voucherid"));
        assertTrue(created.getBoolean("creatvoucher"));
        VoucherWriteBacks.run("pct_feetransresult", VoucherOperation.Delete, feeTrans);
        assertEquals(0L, bill("pct_feetransresult", 1200601L).getLong("voucherid"));
        assertFalse(bill("pct_feetransresult", 1200601L).getBoolean("creatvoucher"));
    }

    @Test
    void deletingAVoucherOfAClosedPeriodIsRefused() {
        // 账簿当前期间为2024年第3期，凭证在第2期
        Map<Long, String> refused = VoucherWriteBacks.run("pct_matalloc", VoucherOperation.Delete,
                Map.of(1200102L, 1200303L));
        // The refused bill appears in the returned map with its message, and it keeps number 0009
        // and creatvoucher.
        assertEquals(Map.of(1200102L, "单据“MA-002”的凭证“0009”不在成本账簿当前期间，不能删除。"), refused);
        DynamicObject kept = bill("pct_matalloc", 1200102L);
        assertEquals("0009", kept.getString("vouchernum"));
        assertTrue(kept.getBoolean("creatvoucher"));
    }
}
