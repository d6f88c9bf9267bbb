// Stand-in for the host platform's TXHandle.
package kd.bos.db.tx;

/** A running transaction; closing it ends the transaction. */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        throw new UnsupportedOperationException("TXHandle.close");
    }
}
