// Stand-in for the host platform's StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Null is blank; anything else is judged by its text. */
    public static boolean isNotBlank(Object o) {
        return o != null && !o.toString().isBlank();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null-safe substring; the bounds are clamped to the string. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, s.length()));
        int to = Math.max(from, Math.min(end, s.length()));
        return s.substring(from, to);
    }
}
