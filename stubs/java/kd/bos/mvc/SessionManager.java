// Stand-in for the host platform's SessionManager.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept for the current session; the in-process host has one session. */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void remove(String key) {
        values.remove(key);
    }
}
