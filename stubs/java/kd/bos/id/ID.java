// Stand-in for the host platform's ID.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Generates ids unique within this process, increasing from a clock-based seed. */
public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }
}
