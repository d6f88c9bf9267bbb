// Stand-in for the host platform's AbstractDapWriteBackImpl.
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

/** Writes voucher changes back to the source bills; one subclass per app. */
public abstract class AbstractDapWriteBackImpl {

    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    /** Bill id to error message for the bills that must not go through; null lets all through. */
    public abstract Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
            Map<Long, Voucher> billToVch);

    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();
}
