// Stand-in for the host platform's TX.
package kd.bos.db.tx;

public class TX {

    /** Opens a new transaction, independent of any running one. */
    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("TX.requiresNew");
    }
}
