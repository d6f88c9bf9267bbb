// Stand-in for the host platform's ResManager.
package kd.bos.dataentity.resource;

/** Localized texts; here the source text is the text of every language. */
public class ResManager {

    /** Returns {@code text}; it is formatted with {@code args} only when args are given. */
    public static String loadKDString(String text, String resourceKey, String projectName, Object... args) {
        // resourceKey and projectName are never used here, unlike the platform, which looks up the
        // localized text by them.
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
