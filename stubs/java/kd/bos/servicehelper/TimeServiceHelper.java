// Stand-in for the host platform's TimeServiceHelper.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Host;

public class TimeServiceHelper {

    /** The current time of the host clock. */
    public static Date now() {
        return Host.current().now();
    }
}
