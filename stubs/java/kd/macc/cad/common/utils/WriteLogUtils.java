// Stand-in for the shared cost library's WriteLogUtils.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WriteLogUtils {

    private static final Log LOG = LogFactory.getLog(WriteLogUtils.class);

    /** Writes an operation log entry (the in-process host's operation log is its console log). */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String entity, String appId) {
        LOG.info("operation log: user " + context.getCurrUserId() + ", " + appId + "/" + entity + ", " + opName + ": "
                + opDescription);
    }
}
