// Stand-in for the host platform's IPageCache.
package kd.bos.form;

/** String values kept for one open page between requests; the form runtime implements it. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
