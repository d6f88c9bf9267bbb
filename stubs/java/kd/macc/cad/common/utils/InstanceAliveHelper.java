// Stand-in for the shared cost library's InstanceAliveHelper.
package kd.macc.cad.common.utils;

import kd.bos.instance.Instance;

/** The in-process host runs one server instance: only its id is alive. */
public class InstanceAliveHelper {

    public static boolean isAlive(String instanceId) {
        return instanceId != null && instanceId.equals(Instance.getInstanceId());
    }
}
