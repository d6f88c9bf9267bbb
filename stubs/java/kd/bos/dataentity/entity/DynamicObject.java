// Stand-in for the host platform's DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.store.Orm;
import kd.bos.host.store.Values;

/**
 * A data entity. A typed object (built on an entity type) holds one value per property of its
 * type: unset numbers read as 0, booleans as false, texts as "", entries as an empty collection;
 * a reference holds the referenced object (loaded from the store when first read) and accepts an
 * id or an object; "x_id" reads and sets the id of reference x; dotted names ("org.id",
 * "project.currency.number") follow references. Unknown property names throw.
 * An untyped object (type null) is a plain map of name to value.
 */
public class DynamicObject {

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** Whether {@code name} can be read from this object (a property, "x_id" of a reference). */
    public boolean containsProperty(String name) {
        if (dataEntityType == null) {
            return values.containsKey(name);
        }
        return dataEntityType.findProperty(name) != null || refOfIdName(name) != null;
    }

    public Object get(String name) {
        if (dataEntityType == null) {
            return getUntyped(name);
        }
        IDataEntityProperty p = dataEntityType.findProperty(name);
        if (p != null) {
            return getValue(p);
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            return refId(ref);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = dataEntityType.findProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp b && "id".equals(rest)) {
                Object id = refId(b);
                return Long.valueOf(0L).equals(id) ? null : id;
            }
            if (head != null && !(head instanceof EntryProp)) {
                Object v = getValue(head);
                if (v == null) {
                    return null;
                }
                if (v instanceof DynamicObject d) {
                    return d.get(rest);
                }
                throw new IllegalArgumentException("Property '" + head.getName() + "' of " + dataEntityType.getName()
                        + " is not an object, cannot read '" + name + "'");
            }
        }
        throw noProperty(name);
    }

    /** The value of the property at that position of the type (of the set order when untyped). */
    public Object get(int index) {
        if (dataEntityType == null) {
            return values.values().toArray()[index];
        }
        return getValue(dataEntityType.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        return getValue(property);
    }

    public void set(String name, Object value) {
        if (dataEntityType == null) {
            setUntyped(name, value);
            return;
        }
        IDataEntityProperty p = dataEntityType.findProperty(name);
        if (p != null) {
            setValue(p, value);
            return;
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            setValue(ref, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = dataEntityType.findProperty(name.substring(0, dot));
            if (head instanceof BasedataProp && getValue(head) instanceof DynamicObject d) {
                d.set(name.substring(dot + 1), value);
                return;
            }
        }
        throw noProperty(name);
    }

    public Object getPkValue() {
        if (dataEntityType == null) {
            return values.get("id");
        }
        IDataEntityProperty pk = dataEntityType.getPrimaryKey();
        if (pk != null) {
            return getValue(pk);
        }
        return dataEntityType.findProperty("id") != null ? get("id") : null;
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
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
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
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            set(name, rows);
            return rows;
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw cannotConvert(name, v, "DynamicObjectCollection");
    }

    // ---- typed access -------------------------------------------------------------------

    private Object getValue(IDataEntityProperty p) {
        String n = p.getName();
        Object v;
        if (values.containsKey(n)) {
            v = values.get(n);
        } else if (p instanceof EntryProp e) {
            DynamicObjectCollection rows = new DynamicObjectCollection(e.getDynamicCollectionItemPropertyType(), this);
            values.put(n, rows);
            return rows;
        } else {
            return p instanceof FieldProp f ? f.getDefaultValue() : null;
        }
        if ((v instanceof Long || v instanceof String) && p instanceof BasedataProp b) {
            // A reference set by id: load the referenced object now; a missing row reads as null
            // and keeps the id.
            DynamicObject ref = Orm.loadReference(b.getBaseEntityId(), v);
            if (ref != null) {
                values.put(n, ref);
            }
            return ref;
        }
        return v;
    }

    private void setValue(IDataEntityProperty p, Object value) {
        Object v = p instanceof FieldProp f ? f.convert(value) : value;
        if (v instanceof DynamicObjectCollection rows && p instanceof EntryProp) {
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(p.getName(), v);
    }

    /** The id held by a reference property without loading it: 0 when empty (null for text ids). */
    private Object refId(BasedataProp ref) {
        Object v = values.get(ref.getName());
        if (v instanceof DynamicObject d) {
            return ref.isTextId() ? d.getPkValue() : Values.toLong(d.getPkValue());
        }
        return v != null || ref.isTextId() ? v : 0L;
    }

    private BasedataProp refOfIdName(String name) {
        if (name.endsWith("_id") && dataEntityType != null) {
            IDataEntityProperty p = dataEntityType.findProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp b) {
                return b;
            }
        }
        return null;
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property '" + name + "'");
    }

    // ---- untyped access -----------------------------------------------------------------

    private Object getUntyped(String name) {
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

    private void setUntyped(String name, Object value) {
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

    private static boolean isEmptyValue(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static ClassCastException cannotConvert(String name, Object v, String target) {
        return new ClassCastException("Property '" + name + "' holds " + v.getClass().getName() + ", not " + target);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(dataEntityType == null ? "DynamicObject" : dataEntityType.getName());
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            if (v instanceof DynamicObject d) {
                v = (d.getDataEntityType() == null ? "" : d.getDataEntityType().getName()) + "#" + d.getPkValue();
            } else if (v instanceof DynamicObjectCollection c) {
                v = "[" + c.size() + " rows]";
            }
            sb.append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
