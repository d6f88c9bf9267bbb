// Stand-in for the host platform's DBServiceHelper.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    // In-process id source: starts from the start time, so ids of one host run never repeat.
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    /** A new id, unique within this process. */
    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
