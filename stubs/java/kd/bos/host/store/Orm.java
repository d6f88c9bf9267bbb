// The in-process host stand-in: loads, saves, deletes and queries entity objects on the H2 store.
package kd.bos.host.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Host;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.meta.EntryType;
import kd.bos.orm.query.QFilter;

/**
 * Entity objects on the current host's store. Loading reads the header, its entries (ordered by
 * seq), sub-entries and multi-references; references are kept as ids and loaded when first read.
 * Saving writes header and entry rows (insert or update by pk; new rows get ids from the store
 * sequence, given ids are kept; entry seq is renumbered 1..n) and, for rows stored before, removes
 * entry rows that are no longer in the collections. Each save and delete is one transaction (joined
 * when one runs).
 */
public final class Orm {

    private Orm() {
    }

    static Store store() {
        return Host.current().store();
    }

    // ---- load ----------------------------------------------------------------------------

    /** The referenced object, or null when no row has that id. */
    public static DynamicObject loadReference(String entityName, Object id) {
        DynamicObject[] objs = load(EntityMetadata.get(entityName), List.of(id));
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects with these pks, in pk order; pks without a row are left out. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object id = key(type, pk instanceof DynamicObject d ? d.getPkValue() : pk);
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Store store = store();
        Map<Object, DynamicObject> byId = new HashMap<>();
        readRows(store, type, ((FieldProp) type.getPrimaryKey()).getAlias(), ids, null, null, byId);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = byId.get(id);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The objects matching the filters, in the given order. */
    public static DynamicObject[] load(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = queryPrimaryKeys(type.getName(), filters, orderBy, top);
        return load(type, pks);
    }

    /** A pk as the key column holds it: text for an entity whose ids are text, else a Long. */
    private static Object key(DynamicObjectType type, Object pk) {
        if (type.getPrimaryKey() instanceof TextProp) {
            return Values.isBlank(pk) ? null : Values.toStr(pk);
        }
        return Values.toLong(pk);
    }

    private static void readRows(Store store, DynamicObjectType type, String keyColumn, Collection<?> keys,
            Map<Object, DynamicObject> parents, String entryName, Map<Object, DynamicObject> out) {
        List<FieldProp> cols = columns(type);
        String pkCol = ((FieldProp) type.getPrimaryKey()).getAlias();
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn);
        for (FieldProp f : cols) {
            sql.append(", ").append(f.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(keyColumn).append(" = ANY(?) ORDER BY ")
                .append(keyColumn);
        if (type.findProperty("seq") instanceof IntegerProp seq && seq.getAlias() != null) {
            sql.append(", ").append(seq.getAlias());
        }
        sql.append(", ").append(pkCol);
        Object[] keyArray = parents == null && type.getPrimaryKey() instanceof TextProp ? keys.toArray(new String[0])
                : keys.toArray(new Long[0]);
        Store.Result result = store.query(sql.toString(), List.of((Object) keyArray));
        Map<Object, DynamicObject> rowsById = new LinkedHashMap<>();
        for (Object[] row : result.rows) {
            DynamicObject obj;
            if (parents == null) {
                obj = new DynamicObject(type);
            } else {
                DynamicObject parent = parents.get(Values.toLong(row[0]));
                obj = parent.getDynamicObjectCollection(entryName).addNew();
            }
            for (int i = 0; i < cols.size(); i++) {
                FieldProp f = cols.get(i);
                Object v = row[i + 1];
                if (f instanceof BasedataProp b) {
                    Object id = b.isTextId() ? b.convert(v) : Values.toLong(v);
                    if (id != null && !Long.valueOf(0L).equals(id)) {
                        obj.set(f.getName(), id);
                    }
                } else {
                    // A text column never written reads as the field's default, "".
                    obj.set(f.getName(), v == null && f instanceof TextProp ? f.getDefaultValue() : v);
                }
            }
            rowsById.put(key(type, obj.getPkValue()), obj);
        }
        if (parents == null) {
            out.putAll(rowsById);
        }
        if (rowsById.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp e) {
                EntryType item = (EntryType) e.getDynamicCollectionItemPropertyType();
                readRows(store, item, item.getParentColumn(), rowsById.keySet(), rowsById, e.getName(), out);
            }
        }
    }

    /** The properties of a type that have a column. */
    static List<FieldProp> columns(DynamicObjectType type) {
        List<FieldProp> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp f && f.getDbType() != null && f.getAlias() != null) {
                cols.add(f);
            }
        }
        return cols;
    }

    // ---- save / delete -------------------------------------------------------------------

    public static void save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        Store store = store();
        store.inTx(() -> {
            for (DynamicObject obj : objs) {
                if (obj == null) {
                    continue;
                }
                DynamicObjectType type = obj.getDataEntityType();
                if (type == null || type.getAlias() == null || type.getPrimaryKey() == null) {
                    throw new IllegalArgumentException("Cannot save an object without an entity type: " + obj);
                }
                saveRow(store, type, obj, null, null);
            }
            return null;
        });
    }

    private static void saveRow(Store store, DynamicObjectType type, DynamicObject row, String parentColumn,
            Long parentId) {
        FieldProp pk = (FieldProp) type.getPrimaryKey();
        Object id = key(type, row.getDataEntityType() == null ? row.get("id") : row.getPkValue());
        boolean fresh = id == null || Long.valueOf(0L).equals(id);
        if (fresh) {
            id = store.nextId();
            row.set(pk.getName(), id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(pk.getAlias());
        vals.add(id);
        if (parentColumn != null) {
            cols.add(parentColumn);
            vals.add(parentId);
        }
        for (FieldProp f : columns(type)) {
            if (f == pk || f.getAlias().equalsIgnoreCase(pk.getAlias())
                    || (parentColumn != null && f.getAlias().equalsIgnoreCase(parentColumn))) {
                continue;
            }
            cols.add(f.getAlias());
            vals.add(columnValue(row, f));
        }
        // Entry rows missing from the collections are deleted only when the row was stored before: a
        // new row (e.g. a header saved over entry rows written by SQL) leaves the stored ones alone.
        boolean stored = !fresh && !store.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?",
                List.of(id)).rows.isEmpty();
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (")
                .append(String.join(", ", cols)).append(") KEY (").append(pk.getAlias()).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        store.execute(sql.append(')').toString(), vals);

        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp e)) {
                continue;
            }
            EntryType item = (EntryType) e.getDynamicCollectionItemPropertyType();
            Object value = row.get(e.getName());
            List<DynamicObject> rows = value instanceof DynamicObjectCollection c ? c : List.of();
            FieldProp itemPk = (FieldProp) item.getPrimaryKey();
            Set<Long> existing = new HashSet<>();
            for (Object[] r : store.query("SELECT " + itemPk.getAlias() + " FROM " + item.getAlias() + " WHERE "
                    + item.getParentColumn() + " = ?", List.of(id)).rows) {
                existing.add(Values.toLong(r[0]));
            }
            boolean hasSeq = item.findProperty("seq") instanceof IntegerProp;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject child = rows.get(i);
                if (hasSeq) {
                    child.set("seq", i + 1);
                }
                saveRow(store, item, child, item.getParentColumn(), (Long) id);
                existing.remove(Values.toLong(child.getDataEntityType() == null ? child.get("id") : child.getPkValue()));
            }
            if (stored) {
                deleteRows(store, item, existing);
            }
        }
    }

    /** The value written to a property's column. */
    private static Object columnValue(DynamicObject row, FieldProp f) {
        if (f instanceof BasedataProp b) {
            Object v = row.getDataEntityType() == null ? row.get(f.getName()) : row.get(f.getName() + "_id");
            if (b.isTextId()) {
                Object id = b.convert(v instanceof DynamicObject d ? d.getPkValue() : v);
                return id == null ? "" : id;
            }
            Long id = Values.toLong(v);
            return id == null ? 0L : id;
        }
        Object v = row.get(f.getName());
        if (row.getDataEntityType() == null) {
            v = f.convert(v);
        }
        return v;
    }

    /** Deletes objects (with their entries and multi-references) by pk. */
    public static void delete(DynamicObjectType type, Collection<?> pks) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Long id = Values.toLong(pk);
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Store store = store();
        store.inTx(() -> {
            deleteRows(store, type, ids);
            return null;
        });
    }

    private static void deleteRows(Store store, DynamicObjectType type, Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Long[] keys = ids.toArray(new Long[0]);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp e) {
                EntryType item = (EntryType) e.getDynamicCollectionItemPropertyType();
                String itemPk = ((FieldProp) item.getPrimaryKey()).getAlias();
                List<Long> childIds = new ArrayList<>();
                for (Object[] r : store.query("SELECT " + itemPk + " FROM " + item.getAlias() + " WHERE "
                        + item.getParentColumn() + " = ANY(?)", List.of((Object) keys)).rows) {
                    childIds.add(Values.toLong(r[0]));
                }
                deleteRows(store, item, childIds);
            }
        }
        store.execute("DELETE FROM " + type.getAlias() + " WHERE " + ((FieldProp) type.getPrimaryKey()).getAlias()
                + " = ANY(?)", List.of((Object) keys));
    }

    // ---- queries -------------------------------------------------------------------------

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        QueryBuilder.Built built = new QueryBuilder(EntityMetadata.get(entityName)).build("id", filters, orderBy, top);
        List<Object> pks = new ArrayList<>();
        for (Object[] row : store().query(built.sql, built.params).rows) {
            pks.add(Values.toLong(row[0]));
        }
        return pks;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    /** Rows of the select list: objects whose properties are the select aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        QueryBuilder.Built built = new QueryBuilder(EntityMetadata.get(entityName)).build(selectFields, filters,
                orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < built.aliases.size(); i++) {
            String alias = built.aliases.get(i);
            if (rowType.findProperty(alias) == null) {
                rowType.registerProperty(rowProp(alias, built.kinds.get(i)));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : store().query(built.sql, built.params).rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(built.aliases.get(i), QueryBuilder.convert(built.kinds.get(i), values[i]));
            }
            rows.add(row);
        }
        return rows;
    }

    private static FieldProp rowProp(String alias, QueryBuilder.Kind kind) {
        FieldProp p = switch (kind) {
            case LONG -> new LongProp(alias);
            case INT -> new IntegerProp(alias);
            case DECIMAL -> new DecimalProp(alias);
            case BOOL -> new BooleanProp(alias);
            case DATE -> new DateTimeProp(alias);
            case STRING -> new TextProp(alias);
        };
        p.setAlias(alias);
        return p;
    }

    /** A DataSet over the select list, re-runnable (it holds its SQL). */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        QueryBuilder.Built built = new QueryBuilder(EntityMetadata.get(entityName)).build(selectFields, filters,
                orderBy, top);
        Field[] fields = new Field[built.aliases.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(built.aliases.get(i), QueryBuilder.dataType(built.kinds.get(i)));
        }
        return new DataSet(built.sql, built.params, new RowMeta(fields));
    }

    /** A new object of the entity (entries empty, numbers 0). */
    public static DynamicObject newObject(String entityName) {
        MainEntityType type = EntityMetadata.get(entityName);
        return new DynamicObject(type);
    }
}
