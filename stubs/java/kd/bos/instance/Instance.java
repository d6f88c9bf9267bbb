// Stand-in for the host platform's Instance.
package kd.bos.instance;

import java.util.UUID;

/** Identifies this running server instance; a new id per process start. */
public class Instance {

    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
