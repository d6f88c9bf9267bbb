// Stand-in for the shared cost library's TimeUtils.
package kd.macc.cad.common.utils;

import java.util.Date;

public class TimeUtils {

    /** Whole seconds from start to end. */
    public static Long getSecondTime(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 1000L;
    }
}
