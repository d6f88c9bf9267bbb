// Stand-in for the shared cost library's InstanceAliveHelper.
package kd.macc.cad.common.utils;

public class InstanceAliveHelper {

    public static boolean isAlive(String instanceId) {
        throw new UnsupportedOperationException("InstanceAliveHelper.isAlive");
    }
}
