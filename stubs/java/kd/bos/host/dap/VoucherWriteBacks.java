// The in-process host stand-in: the voucher service's runner of the bills' write-back plug-ins.
package kd.bos.host.dap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Host;
import kd.bos.host.form.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tells a bill's write-back plug-in what happened to the vouchers of its bills, the way the
 * voucher service does. The plug-in that serves a bill is named in the bill's form metadata
 * ("voucherWriteBack": class name). The vouchers are the service's own: gl_voucher rows (id,
 * billno as the voucher number).
 */
public final class VoucherWriteBacks {

    private VoucherWriteBacks() {
    }

    /**
     * On a delete the plug-in's validate runs first and the bills it refuses are left out; then
     * writeBack with the remaining bills, in one transaction. Returns bill id to message for the
     * refused bills (empty when none).
     */
    public static Map<Long, String> run(String billEntity, VoucherOperation operation, Map<Long, Long> billToVoucherId) {
        AbstractDapWriteBackImpl plugin = plugin(billEntity);
        Map<Long, Voucher> billToVch = vouchers(billToVoucherId);
        Map<Long, String> refused = new LinkedHashMap<>();
        if (VoucherOperation.Delete.equals(operation)) {
            Map<Long, String> errors = plugin.validate(operation, billEntity, billToVch);
            if (errors != null) {
                refused.putAll(errors);
                billToVch.keySet().removeAll(errors.keySet());
            }
        }
        if (!billToVch.isEmpty()) {
            Host.current().store().inTx(() -> {
                plugin.writeBack(operation, billEntity, billToVch);
                return null;
            });
        }
        return refused;
    }

    private static AbstractDapWriteBackImpl plugin(String billEntity) {
        String className = FormMeta.get(billEntity).getVoucherWriteBack();
        if (className == null) {
            throw new IllegalStateException("Form " + billEntity + " names no voucherWriteBack plug-in");
        }
        try {
            return (AbstractDapWriteBackImpl) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the write-back plug-in " + className, e);
        }
    }

    /** Bill id to its voucher as the service holds it (insertion order kept). */
    private static Map<Long, Voucher> vouchers(Map<Long, Long> billToVoucherId) {
        Map<Long, String> numbers = new HashMap<>();
        if (!billToVoucherId.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,billno",
                    new QFilter[]{new QFilter("id", "in", billToVoucherId.values())})) {
                numbers.put(row.getLong("id"), row.getString("billno"));
            }
        }
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> e : billToVoucherId.entrySet()) {
            if (!numbers.containsKey(e.getValue())) {
                throw new IllegalArgumentException("No voucher gl_voucher " + e.getValue());
            }
            billToVch.put(e.getKey(), new Voucher(e.getValue(), numbers.get(e.getValue())));
        }
        return billToVch;
    }
}
