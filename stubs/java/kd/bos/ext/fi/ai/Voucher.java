// Stand-in for the host platform's Voucher.
package kd.bos.ext.fi.ai;

/** A voucher generated for a bill: its id and number. */
public class Voucher {

    private final Long id;
    private final String voucherNo;

    public Voucher(Long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public Long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
