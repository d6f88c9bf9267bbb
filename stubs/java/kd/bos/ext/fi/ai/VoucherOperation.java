// Stand-in for the host platform's VoucherOperation.
package kd.bos.ext.fi.ai;

/** What happened to the vouchers of bills, reported to the bill's write-back. */
public enum VoucherOperation {
    Create,
    Delete,
    Submit,
    AdjustBillno
}
