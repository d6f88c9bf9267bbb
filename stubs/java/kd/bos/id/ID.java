// Stand-in for the host platform's ID.
package kd.bos.id;

import kd.bos.host.Host;

/** Ids from the running host's store sequence. */
public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return Host.current().store().nextId();
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }
}
