// Stand-in for the host platform's MessageBoxResult.
package kd.bos.form;

/** Button chosen in a confirm box; OK in an OK/Cancel box answers Yes. */
public enum MessageBoxResult {
    Yes(6),
    No(7),
    Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
