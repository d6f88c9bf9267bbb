// Stand-in for the host platform's MutexHelper.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Host;

/**
 * In-process mutexes of the running host, one per (entity, operation, object). Note the argument
 * order: require and enableReentrant take the object before the operation, release takes the
 * operation first.
 */
public class MutexHelper {

    /** The mutexes held in one host run. */
    private static final class Held {
        final Set<String> keys = ConcurrentHashMap.newKeySet();
    }

    private static Set<String> held() {
        return Host.current().service(Held.class, Held::new).keys;
    }

    private static String key(String entityKey, String opKey, String objectId) {
        return entityKey + "|" + opKey + "|" + objectId;
    }

    /** Takes the mutex; false (with a reason appended to msg) when it is already held. */
    public static boolean require(String entityKey, String objectId, String opKey, boolean isStrict,
            StringBuilder msg) {
        boolean taken = held().add(key(entityKey, opKey, objectId));
        if (!taken && msg != null) {
            msg.append("mutex ").append(key(entityKey, opKey, objectId)).append(" is held");
        }
        return taken;
    }

    /** Frees the mutex; false when it was not held. */
    public static boolean release(String entityKey, String opKey, String objectId) {
        return held().remove(key(entityKey, opKey, objectId));
    }

    /** True when the mutex is free, i.e. the operation may run (again) on the object. */
    public static boolean enableReentrant(String entityKey, String objectId, String opKey) {
        return !held().contains(key(entityKey, opKey, objectId));
    }
}
