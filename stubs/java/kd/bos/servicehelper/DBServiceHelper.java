// Stand-in for the host platform's DBServiceHelper.
package kd.bos.servicehelper;

import kd.bos.host.Host;

public class DBServiceHelper {

    /** A new id from the running host's store sequence. */
    public static long genGlobalLongId() {
        return Host.current().store().nextId();
    }
}
