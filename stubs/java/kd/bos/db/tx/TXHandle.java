// Stand-in for the host platform's TXHandle.
package kd.bos.db.tx;

import kd.bos.host.store.Store;

/**
 * A running transaction scope; closing it ends the scope: the scope that opened the transaction
 * commits it, or rolls it back when any scope called markRollback.
 */
public class TXHandle implements AutoCloseable {

    private final Store.Tx tx;

    TXHandle(Store.Tx tx) {
        this.tx = tx;
    }

    @Override
    public void close() {
        tx.end();
    }
}
