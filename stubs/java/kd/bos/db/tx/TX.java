// Stand-in for the host platform's TX.
package kd.bos.db.tx;

import kd.bos.host.Host;

/** Transactions of the calling thread on the host's store. */
public class TX {

    /** Opens a new transaction, independent of any running one. */
    public static TXHandle requiresNew() {
        return new TXHandle(Host.current().store().begin(true));
    }
}
