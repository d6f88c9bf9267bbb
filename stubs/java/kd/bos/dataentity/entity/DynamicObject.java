// Stand-in for the host platform's DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity held as a map of property name to value. Names may be dotted paths ("org.id"):
 * a literal key of that name wins, otherwise the path is followed through referenced objects.
 * Typed getters convert the stored value; empty numbers read as 0, empty booleans as false.
 */
public class DynamicObject {

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            Object ref = values.get(head);
            if (ref == null) {
                return null;
            }
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("Property '" + head + "' is not an object, cannot read '" + name + "'");
        }
        return null;
    }

    /** The value of the property at that position, in the order the properties were set. */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object ref = values.get(name.substring(0, dot));
            if (ref instanceof DynamicObject) {
                ((DynamicObject) ref).set(name.substring(dot + 1), value);
                return;
            }
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (isEmptyValue(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            return Long.parseLong(((String) v).trim());
        }
        throw cannotConvert(name, v, "long");
    }

    public int getInt(String name) {
        Object v = get(name);
        if (isEmptyValue(v)) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            return Integer.parseInt(((String) v).trim());
        }
        throw cannotConvert(name, v, "int");
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (isEmptyValue(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            return new BigDecimal(v.toString().trim());
        }
        throw cannotConvert(name, v, "BigDecimal");
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (isEmptyValue(v)) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        throw cannotConvert(name, v, "boolean");
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw cannotConvert(name, v, "Date");
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        throw cannotConvert(name, v, "DynamicObject");
    }

    /** An entry collection is never null: an unset one starts empty and is kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            set(name, rows);
            return rows;
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw cannotConvert(name, v, "DynamicObjectCollection");
    }

    private static boolean isEmptyValue(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static ClassCastException cannotConvert(String name, Object v, String target) {
        return new ClassCastException("Property '" + name + "' holds " + v.getClass().getName() + ", not " + target);
    }
}
