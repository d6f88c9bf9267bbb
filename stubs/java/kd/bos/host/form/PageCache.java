// The in-process host stand-in: the page cache of one open form.
package kd.bos.host.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** String values kept for one open page; values live as long as the view. */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    /** What the cache holds now (a copy), for tests. */
    public synchronized Map<String, String> asMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
