// Stand-in for the host platform's OrmUtils.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /**
     * Builds the entity type of an ORM class: one simple property per getter annotated with
     * SimplePropertyAttribute, named after the getter without its "get"/"is" prefix
     * (getSubStartIime -> "SubStartIime").
     */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        DynamicObjectType type = new DynamicObjectType(cls.getSimpleName());
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            if (m.isAnnotationPresent(SimplePropertyAttribute.class)) {
                type.getProperties().add(new ClassProperty(propertyName(m.getName())));
            }
        }
        return type;
    }

    private static String propertyName(String getterName) {
        if (getterName.startsWith("get") && getterName.length() > 3) {
            return getterName.substring(3);
        }
        if (getterName.startsWith("is") && getterName.length() > 2) {
            return getterName.substring(2);
        }
        return getterName;
    }

    private static final class ClassProperty implements ISimpleProperty {
        private final String name;

        ClassProperty(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
