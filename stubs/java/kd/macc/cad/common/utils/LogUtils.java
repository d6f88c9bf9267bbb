// Stand-in for the shared cost library's LogUtils.
package kd.macc.cad.common.utils;

import kd.bos.logging.Log;

public class LogUtils {

    /** Logs the message through the given logger, tagged with the run's key. */
    public static void logInfo(Object uniqueKey, Log logger, String message) {
        logger.info("[" + uniqueKey + "] " + message);
    }
}
