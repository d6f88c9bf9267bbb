// Stand-in for the host platform's ServiceFactory.
package kd.bos.service;

import kd.bos.log.api.ILogService;

/** Looks up a platform service by its interface. */
public class ServiceFactory {

    private static final ILogService LOG_SERVICE = new ILogService() {
    };

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(LOG_SERVICE);
        }
        // Other interfaces throw here; the platform returns their registered services.
        throw new UnsupportedOperationException("ServiceFactory.getService " + type.getName());
    }
}
