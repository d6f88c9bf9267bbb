/*
 * Writes voucher results back onto source bills through the "cal" database route when vouchers are
 * created, deleted, submitted or renumbered after gaps. writeBack picks an update statement by
 * operation and bill entity: "pct_feetransresult" bills store the voucher id in fvoucherid, while
 * other bills store the voucher number in fvouchernum. The entities accepted by
 * needWriteBackCreateVoucher also have fcreatvoucher set to '1' on create and '0' on delete.
 * validate acts only on deletion and hands the bill-to-voucher-id map to PeriodHelper. The voucher
 * status hooks all return null.
 */
package kd.macc.pct.formplugin.dap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.macc.cad.common.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

public class PctBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    /**
     * True for exactly three bill entities; it decides whether the create and delete statements
     * also write the fcreatvoucher flag.
     */
    private boolean needWriteBackCreateVoucher(String billEntityNumber) {
        return "pct_matalloc".equals(billEntityNumber) || "pct_costtranresult".equals(billEntityNumber) || "pct_feetransresult".equals(billEntityNumber);
    }


    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // 单据实体
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        // 凭证字段
        String fouchernumFiled = "fvouchernum";

        // 生成
        if (VoucherOperation.Create.equals(operation)) {
            // One parameter row per bill, ordered (value, fid) to match the two placeholders of
            // whichever statement is chosen below.
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<Long, Voucher> longVoucherEntry : billToVch.entrySet()) {
                Long billId = longVoucherEntry.getKey();
                // Fee transfer results keep the voucher id rather than its number, so their row
                // carries getId().
                if ("pct_feetransresult".equals(billEntityNumber)) {
                    params.add(new Object[] {longVoucherEntry.getValue().getId(), billId});
                } else {
                    params.add(new Object[] {longVoucherEntry.getValue().getVoucherNo(), billId});
                }
            }
            String sql;
            if ("pct_feetransresult".equals(billEntityNumber)) {
                sql = "update " + mt.getAlias() + " set fvoucherid = ? , fcreatvoucher = '1'  where fid = ? ";
            } else {
                // Fee transfer results were handled above, so only "pct_matalloc" and
                // "pct_costtranresult" get the flag here; any other entity gets only the number.
                if (needWriteBackCreateVoucher(billEntityNumber)) {
                    sql = "update " + mt.getAlias() + " set " + fouchernumFiled + " = ? , fcreatvoucher = '1'  where fid = ? ";
                } else {
                    sql = "update " + mt.getAlias() + " set " + fouchernumFiled + " = ?  where fid = ? ";
                }
            }
            DB.executeBatch(getDBRoute(), sql, params);
        }
        // 删除
        else if (VoucherOperation.Delete.equals(operation)) {
            // Deletion blanks the number to a single space, or for fee transfer results zeroes
            // fvoucherid. The flag clause is appended before the where clause so it joins the SET
            // list.
            String sql = "update " + mt.getAlias() + " set " + fouchernumFiled + " = ' ' ";
            if ("pct_feetransresult".equals(billEntityNumber)) {
                sql = "update " + mt.getAlias() + " set fvoucherid = 0 ";
            }
            if (needWriteBackCreateVoucher(billEntityNumber)) {
                sql += " ,fcreatvoucher = '0' ";
            }
            // Bill ids are joined into a literal IN list, e.g. keys 101 and 102 give "where fid in
            // (101,102)".
            sql += " where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")";
            DB.execute(getDBRoute(), sql);
        }
        // 提交，更新凭证编号
        else if (VoucherOperation.Submit.equals(operation)) {
            // Submit refreshes each bill's stored voucher number; fee transfer results are left
            // alone because they store the id, not the number.
            List<Object[]> params = billToVch.entrySet().stream().map(e -> new Object[] {e.getValue().getVoucherNo(), e.getKey()}).collect(Collectors.toList());
            if (!"pct_feetransresult".equals(billEntityNumber)) {
                DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set " + fouchernumFiled + " = ?  where fid = ? ", params);
            }
        }
        // 凭证断号整理
        else if (VoucherOperation.AdjustBillno.equals(operation)) {
            // Renumbering uses the same statement as submit, so each bill picks up its voucher's
            // current number.
            List<Object[]> params = billToVch.entrySet().stream().map(e -> new Object[] {e.getValue().getVoucherNo(), e.getKey()}).collect(Collectors.toList());
            if (!"pct_feetransresult".equals(billEntityNumber)) {
                DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set " + fouchernumFiled + " = ?  where fid = ? ", params);
            }
        }
    }

    // 删除凭证时校验凭证所在期间
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Only deletion is checked; other operations get null.
        if (!VoucherOperation.Delete.equals(operation)) {
            return null;
        }
        // Re-keys the map to bill id to voucher id, the form PeriodHelper takes.
        Map<Long, Long> billToVchId =
                billToVch.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), y -> y.getValue().getId()));
        return PeriodHelper.voucherInCurrentPeriod(billEntityNumber, billToVchId);
    }

    /**
     * Every statement in writeBack runs against this route.
     */
    protected DBRoute getDBRoute() {
        return DBRoute.of("cal");
    }


    protected String getVchStatusField() {
        return null;
    }

    protected Object getVchEnableStatus() {
        return null;
    }

    protected Object getVchDisableStatus() {
        return null;
    }
}
