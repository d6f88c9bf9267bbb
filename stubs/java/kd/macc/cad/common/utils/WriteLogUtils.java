// Stand-in for the shared cost library's WriteLogUtils.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {

    /** Writes an operation log entry through the log service. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String entity, String appId) {
        throw new UnsupportedOperationException("WriteLogUtils.writeLog");
    }
}
