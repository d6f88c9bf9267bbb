// Stand-in for the host platform's DispatchServiceHelper.
package kd.bos.servicehelper;

/** Calls a named business service of an app (cloud, app, service class, method, args). */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService");
    }
}
