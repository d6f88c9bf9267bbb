// The in-process host stand-in: stores instances of annotated ORM classes (one table per class).
package kd.bos.host.store;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.host.Host;
import kd.bos.host.meta.OrmClassType;
import kd.bos.host.meta.OrmClassType.ColumnProperty;

/**
 * save writes every column (insert or update by pk); update writes the columns whose dirty flag is
 * set when the object keeps a BoolDataEntityState, else every column. The class's table is
 * created (or completed with missing columns) on first use.
 */
public final class OrmClasses {

    private OrmClasses() {
    }

    public static void save(OrmClassType type, Object[] objs) {
        Store store = prepare(type);
        List<String> cols = new ArrayList<>();
        for (ColumnProperty c : type.getColumns()) {
            cols.add(c.getAlias());
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (")
                .append(String.join(", ", cols)).append(") KEY (").append(type.getPk().getAlias()).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        List<Object[]> rows = new ArrayList<>();
        for (Object obj : objs) {
            Object[] row = new Object[cols.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = get(obj, type.getColumns().get(i));
            }
            rows.add(row);
        }
        store.executeBatch(sql.toString(), rows);
    }

    public static void update(OrmClassType type, Object[] objs) {
        Store store = prepare(type);
        for (Object obj : objs) {
            BoolDataEntityState state = state(obj);
            List<String> sets = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (ColumnProperty c : type.getColumns()) {
                if (c.isPrimaryKey() || (state != null && !state.isDirty(c))) {
                    continue;
                }
                sets.add(c.getAlias() + " = ?");
                params.add(get(obj, c));
            }
            if (sets.isEmpty()) {
                continue;
            }
            params.add(get(obj, type.getPk()));
            store.execute("UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE "
                    + type.getPk().getAlias() + " = ?", params);
        }
    }

    /** Instances with these pks, in pk order; pks without a row are left out. */
    public static Object[] load(OrmClassType type, Collection<?> pks) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Long id = Values.toLong(pk);
            if (id != null) {
                ids.add(id);
            }
        }
        Object[] found = read(type, type.getPk().getAlias() + " = ANY(?)", List.of((Object) ids.toArray(new Long[0])));
        Map<Long, Object> byId = new LinkedHashMap<>();
        for (Object obj : found) {
            byId.put(Values.toLong(get(obj, type.getPk())), obj);
        }
        List<Object> result = new ArrayList<>();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result.toArray();
    }

    /** Instances read by a where clause on the class's columns ("fid = ?"), in pk order. */
    public static Object[] read(OrmClassType type, String where, List<?> params) {
        Store store = prepare(type);
        List<String> cols = new ArrayList<>();
        for (ColumnProperty c : type.getColumns()) {
            cols.add(c.getAlias());
        }
        String sql = "SELECT " + String.join(", ", cols) + " FROM " + type.getAlias()
                + (where == null || where.isBlank() ? "" : " WHERE " + where) + " ORDER BY " + type.getPk().getAlias();
        List<Object> result = new ArrayList<>();
        for (Object[] row : store.query(sql, params).rows) {
            try {
                Object obj = type.getEntityClass().getDeclaredConstructor().newInstance();
                for (int i = 0; i < row.length; i++) {
                    set(obj, type.getColumns().get(i), row[i]);
                }
                result.add(obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getEntityClass().getName(), e);
            }
        }
        return result.toArray();
    }

    private static Store prepare(OrmClassType type) {
        if (type.getAlias() == null || type.getPk() == null) {
            throw new IllegalArgumentException("ORM class " + type.getName() + " has no table or no primary key");
        }
        Store store = Host.current().store();
        if (store.markEnsured("orm:" + type.getEntityClass().getName())) {
            Map<String, String> columns = new LinkedHashMap<>();
            for (ColumnProperty c : type.getColumns()) {
                columns.put(c.getAlias().toLowerCase(), sqlType(c) + (c.isPrimaryKey() ? " NOT NULL PRIMARY KEY" : ""));
            }
            store.ensureTable(type.getAlias(), type.getPk().getAlias(), columns);
        }
        return store;
    }

    private static String sqlType(ColumnProperty c) {
        switch (c.getDbType()) {
            case Types.BIGINT:
                return c.isPrimaryKey() ? "BIGINT" : "BIGINT DEFAULT 0";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INT DEFAULT 0";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DECIMAL(38,10) DEFAULT 0";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN DEFAULT FALSE";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static BoolDataEntityState state(Object obj) {
        try {
            Method m = obj.getClass().getMethod("getDataEntityState");
            Object s = m.invoke(obj);
            return s instanceof BoolDataEntityState b ? b : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object obj, ColumnProperty c) {
        try {
            return c.getGetter().invoke(obj);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot read " + c.getName() + " of " + obj.getClass().getName(), e);
        }
    }

    private static void set(Object obj, ColumnProperty c, Object value) {
        Method setter = c.getSetter();
        if (setter == null) {
            return;
        }
        Class<?> t = setter.getParameterTypes()[0];
        Object v;
        if (t == long.class || t == Long.class) {
            v = Values.toLong(value);
        } else if (t == int.class || t == Integer.class) {
            v = Values.toInteger(value);
        } else if (t == boolean.class || t == Boolean.class) {
            v = Values.toBoolean(value);
        } else if (t == java.math.BigDecimal.class) {
            v = Values.toBigDecimal(value);
        } else if (java.util.Date.class.isAssignableFrom(t)) {
            v = Values.toDate(value);
        } else if (t == String.class) {
            v = Values.toStr(value);
        } else {
            v = value;
        }
        if (v == null && t.isPrimitive()) {
            v = t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : (Object) 0L;
        }
        try {
            setter.invoke(obj, v);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot set " + c.getName() + " of " + obj.getClass().getName(), e);
        }
    }
}
