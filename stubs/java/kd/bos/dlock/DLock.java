// Stand-in for the host platform's DLock.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.host.Host;

/** A named mutex. Here it is held in process, per host run: one holder per key at a time. */
public class DLock {

    /** The locks held in one host run, by key. */
    private static final class Holders {
        final ConcurrentMap<String, DLock> byKey = new ConcurrentHashMap<>();
    }

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    private static ConcurrentMap<String, DLock> holders() {
        return Host.current().service(Holders.class, Holders::new).byKey;
    }

    /** Takes the lock if no other DLock holds the key; true when this one holds it afterwards. */
    public boolean tryLock() {
        DLock holder = holders().putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    /** Releases the key if this lock holds it. */
    public void close() {
        holders().remove(key, this);
    }

    /** Whether some lock holds the key now (the host's view of its locks). */
    public static boolean isHeld(String key) {
        return holders().containsKey(key);
    }

    @Override
    public String toString() {
        return "DLock[" + key + ": " + description + "]";
    }
}
