// The in-process host stand-in: runs the transactional part of an operation in one store transaction.
package kd.bos.host.op;

import kd.bos.host.Host;

final class OpTransaction {

    private OpTransaction() {
    }

    /** Joins the running transaction or opens one; an exception rolls it back. */
    static void run(Runnable body) {
        Host.current().store().inTx(() -> {
            body.run();
            return null;
        });
    }
}
