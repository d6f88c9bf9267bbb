// Stand-in for the host platform's DLock.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A named mutex. Here it is held in process: one holder per key at a time. */
public class DLock {

    private static final ConcurrentMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the lock if no other DLock holds the key; true when this one holds it afterwards. */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    /** Releases the key if this lock holds it. */
    public void close() {
        HOLDERS.remove(key, this);
    }
}
