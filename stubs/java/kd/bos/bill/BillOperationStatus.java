// Stand-in for the host platform's BillOperationStatus.
package kd.bos.bill;

/** Bill status a bill form is opened in, as an int value. */
public enum BillOperationStatus {
    VIEW(2);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
