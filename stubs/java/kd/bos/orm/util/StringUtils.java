// Stand-in for the host platform's StringUtils.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
