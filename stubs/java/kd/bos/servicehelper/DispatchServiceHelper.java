// Stand-in for the host platform's DispatchServiceHelper.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Calls a named business service of an app (cloud, app, service class, method, args). The services
 * are listed in a plain registry, one classpath file per app: services/<cloud>.<app>.json, mapping
 * the service name to its class (the project's own app in src/main/resources, other apps' in
 * stubs/resources). The service is created and the public method of that name whose parameters
 * take the arguments is called.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = registry(cloudId, appId).get(serviceName);
        if (className == null) {
            throw new IllegalStateException("No service " + serviceName + " registered for " + cloudId + "/" + appId
                    + " (services/" + cloudId + "." + appId + ".json)");
        }
        try {
            Class<?> type = Class.forName(className);
            Method method = find(type, methodName, args);
            Object service = type.getDeclaredConstructor().newInstance();
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Service " + serviceName + " (" + className + ") cannot be called: " + e, e);
        }
    }

    private static Map<String, String> registry(String cloudId, String appId) {
        Map<String, String> services = new HashMap<>();
        String path = "services/" + cloudId + "." + appId + ".json";
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Map<String, Object> entries = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    entries.forEach((name, cls) -> services.put(name, String.valueOf(cls)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return services;
    }

    private static Method find(Class<?> type, String methodName, Object[] args) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " taking " + args.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type == short.class ? Short.class : type == byte.class ? Byte.class
                : type == char.class ? Character.class : Float.class;
    }
}
