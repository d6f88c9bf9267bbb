// Stand-in for the host platform's TimeServiceHelper.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    /** The current time. */
    public static Date now() {
        return new Date();
    }
}
