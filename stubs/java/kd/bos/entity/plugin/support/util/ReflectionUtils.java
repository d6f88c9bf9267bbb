// Stand-in for the host platform's ReflectionUtils.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /** The parameterless method of that name declared on the class or a superclass, else null. */
    public static Method findMethod(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    return m;
                }
            }
        }
        return null;
    }
}
