// Stand-in for the host platform's OrmUtils.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.meta.OrmClassType;

public class OrmUtils {

    // One type per class, as the platform caches it: an object's dirty flags (kept against the
    // type's property list) are read with the same properties whoever asked for the type.
    private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Builds the entity type of an ORM class: its table from DataEntityTypeAttribute and one
     * simple property per getter annotated with SimplePropertyAttribute, named after the getter
     * without its "get"/"is" prefix (getSubStartIime -> "SubStartIime"), in getter-name order.
     */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, OrmUtils::build);
    }

    private static IDataEntityType build(Class<?> cls) {
        DataEntityTypeAttribute table = cls.getAnnotation(DataEntityTypeAttribute.class);
        OrmClassType type = new OrmClassType(cls, table == null ? null : table.tableName());
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            SimplePropertyAttribute attr = m.getAnnotation(SimplePropertyAttribute.class);
            if (attr != null) {
                String name = propertyName(m.getName());
                type.addColumn(new OrmClassType.ColumnProperty(name, attr.alias(), attr.dbType(), attr.isPrimaryKey(),
                        m, setter(cls, name, m.getReturnType())));
            }
        }
        return type;
    }

    private static Method setter(Class<?> cls, String name, Class<?> valueType) {
        try {
            return cls.getMethod("set" + name, valueType);
        } catch (NoSuchMethodException e) {
            return null;
        }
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
}
