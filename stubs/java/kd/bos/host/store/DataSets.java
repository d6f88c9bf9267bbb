// The in-process host stand-in: the algo DataSet engine (SQL composition on H2, materialised tables).
package kd.bos.host.store;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.Host;
import kd.bos.host.store.DataSetExpr.Item;
import kd.bos.host.store.DataSetExpr.Ref;
import kd.bos.host.store.DataSetExpr.Scope;

/**
 * Every DataSet is a re-runnable query on the store: an entity query, raw SQL, or a materialised
 * table (rows handed in by the code, results of reduce / map functions). Each operation wraps the
 * query of its input(s) as a derived table, so a data set can be derived any number of times.
 * Queries that grow very long (one data set joined into itself repeatedly) are materialised first.
 */
public final class DataSets {

    /** Query length from which an input is materialised before it is wrapped again. */
    private static final int FLATTEN_AT = 4_000;

    /** Decimal places BigDecimal values keep at least (the store's scale). */
    private static final int DECIMAL_SCALE = 10;

    private DataSets() {
    }

    // ---- running -------------------------------------------------------------------------

    /** Runs a data set's query; values are converted to the field types of {@code rowMeta}. */
    public static List<Object[]> run(String sql, List<Object> params, RowMeta rowMeta) {
        Store.Result result = Host.current().store().query(sql, params);
        Field[] fields = rowMeta.getFields();
        for (Object[] row : result.rows) {
            for (int i = 0; i < row.length && i < fields.length; i++) {
                row[i] = convert(fields[i].getDataType(), row[i]);
            }
        }
        return result.rows;
    }

    /** The row meta of a query, read from H2 without running it. */
    public static RowMeta describe(String sql, List<Object> params) {
        Store.Result result = Host.current().store().describe(sql, params);
        Field[] fields = new Field[result.labels.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.labels.get(i), dataType(result.sqlTypes.get(i)));
        }
        return new RowMeta(fields);
    }

    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static String sqlType(DataType type) {
        if (type == null) {
            return "VARCHAR";
        }
        return switch (type) {
            case LongType -> "BIGINT";
            case IntegerType -> "INT";
            case BigDecimalType -> "NUMERIC(60,30)";
            case BooleanType -> "BOOLEAN";
            case DoubleType -> "DOUBLE PRECISION";
            case TimestampType -> "TIMESTAMP";
            case StringType -> "VARCHAR";
        };
    }

    public static Object convert(DataType type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        return switch (type) {
            case LongType -> Values.toLong(v);
            case IntegerType -> Values.toInteger(v);
            case BigDecimalType -> decimal(Values.toBigDecimal(v));
            case BooleanType -> Values.toBoolean(v);
            case DoubleType -> v instanceof Number n ? n.doubleValue() : Double.valueOf(v.toString().trim());
            case TimestampType -> Values.toDate(v);
            case StringType -> Values.toStr(v);
        };
    }

    /** Trailing zeros beyond the store's scale are dropped (wide intermediate columns). */
    private static BigDecimal decimal(BigDecimal b) {
        if (b == null || b.scale() <= DECIMAL_SCALE) {
            return b;
        }
        BigDecimal s = b.stripTrailingZeros();
        return s.scale() < DECIMAL_SCALE ? s.setScale(DECIMAL_SCALE) : s;
    }

    // ---- materialised tables ---------------------------------------------------------------

    /** Creates an empty table for rows of {@code rowMeta}; returns its name. */
    public static String createTable(RowMeta rowMeta) {
        Store store = Host.current().store();
        String table = store.newTempTableName();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (\"__seq\" BIGINT");
        for (Field f : rowMeta.getFields()) {
            create.append(", ").append(Store.quote(f.getName())).append(' ').append(sqlType(f.getDataType()));
        }
        create.append(')');
        store.executeDdl(create.toString());
        return table;
    }

    /** The query reading a table made by {@link #createTable}, in insertion order. */
    public static String selectTable(String table, RowMeta rowMeta) {
        StringBuilder select = new StringBuilder("SELECT ");
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            select.append(i == 0 ? "" : ", ").append(Store.quote(fields[i].getName()));
        }
        if (fields.length == 0) {
            select.append("\"__seq\"");
        }
        return select.append(" FROM ").append(table).append(" ORDER BY \"__seq\"").toString();
    }

    /** Appends rows (values in field order, converted to the field types) to a table. */
    public static void insert(String table, RowMeta rowMeta, Iterator<Object[]> rows) {
        Field[] fields = rowMeta.getFields();
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 0; i < fields.length; i++) {
            insert.append(", ?");
        }
        insert.append(')');
        List<Object[]> batch = new ArrayList<>();
        long seq = 0;
        while (rows.hasNext()) {
            Object[] row = rows.next();
            Object[] values = new Object[fields.length + 1];
            values[0] = ++seq;
            for (int i = 0; i < fields.length; i++) {
                Object v = row == null || i >= row.length ? null : row[i];
                values[i + 1] = Values.toJdbc(convert(fields[i].getDataType(), v));
            }
            batch.add(values);
        }
        if (batch.isEmpty()) {
            return;
        }
        Host.current().store().runAutoCommit(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(insert.toString())) {
                for (Object[] values : batch) {
                    Store.bind(ps, Arrays.asList(values));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * Writes rows into a new table of the current store and returns the query reading them back
     * in insertion order.
     */
    public static String materialise(RowMeta rowMeta, Iterator<Object[]> rows) {
        String table = createTable(rowMeta);
        insert(table, rowMeta, rows);
        return selectTable(table, rowMeta);
    }

    /** Runs the data set's query now and keeps its rows in a table of their own. */
    public static DataSet materialise(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = run(ds.getSql(), new ArrayList<>(ds.getParams()), meta);
        return new DataSet(materialise(meta, rows.iterator()), null, meta);
    }

    /** Tables of job steps not filled yet (a query reading one cannot be materialised yet). */
    private static final class PendingTables {
        final Set<String> tables = java.util.concurrent.ConcurrentHashMap.newKeySet();
    }

    private static Set<String> pending() {
        return Host.current().service(PendingTables.class, PendingTables::new).tables;
    }

    /** A table a job fills later (algox map / reduce steps). */
    public static void markPending(String table, boolean pending) {
        if (pending) {
            pending().add(table);
        } else {
            pending().remove(table);
        }
    }

    /**
     * Whether a data set's query has grown enough to be materialised before it is wrapped again:
     * very long, or already holding two joins of derived tables (H2 plans nested joins of derived
     * tables at a cost growing fast with their depth).
     */
    public static boolean isLong(DataSet ds) {
        String sql = ds.getSql();
        if (sql.length() > FLATTEN_AT) {
            return true;
        }
        int joins = 0;
        for (int i = sql.indexOf(JOIN_MARK); i >= 0 && joins < MAX_JOINS; i = sql.indexOf(JOIN_MARK, i + 1)) {
            joins++;
        }
        int depth = 0;
        for (int i = sql.indexOf(NEST_MARK); i >= 0 && depth < MAX_DEPTH; i = sql.indexOf(NEST_MARK, i + 1)) {
            depth++;
        }
        return joins >= MAX_JOINS || depth >= MAX_DEPTH;
    }

    /** How a wrapped input reads in a query, and how deep wrapping may go. */
    private static final String NEST_MARK = "FROM (";

    private static final int MAX_DEPTH = 24;

    /** How a join of two data sets reads in its query (see join). */
    private static final String JOIN_MARK = ") r ON ";

    private static final int MAX_JOINS = 2;

    private static DataSet flat(DataSet ds) {
        if (!isLong(ds)) {
            return ds;
        }
        for (String table : pending()) {
            if (ds.getSql().contains(table)) {
                return ds;
            }
        }
        return materialise(ds);
    }

    // ---- composition helpers ---------------------------------------------------------------

    /** One output column: SQL, name, type (null: read from H2). */
    private record Col(String sql, String name, DataType type) {
    }

    private static String from(DataSet ds, String alias) {
        return "(" + ds.getSql() + ") " + alias;
    }

    private static List<Object> params(DataSet... sets) {
        List<Object> params = new ArrayList<>();
        for (DataSet ds : sets) {
            params.addAll(ds.getParams());
        }
        return params;
    }

    private static List<Col> allColumns(RowMeta meta, String alias) {
        List<Col> cols = new ArrayList<>();
        for (Field f : meta.getFields()) {
            cols.add(new Col(alias + "." + Store.quote(f.getName()), f.getName(), f.getDataType()));
        }
        return cols;
    }

    private static Col column(Item item, Scope scope) {
        String bare = DataSetExpr.bareField(item.expr());
        if (bare != null) {
            Ref ref = scope.resolve(bare);
            if (ref == null) {
                throw new IllegalArgumentException("Unknown field '" + bare + "' (fields: " + scope.fieldList() + ")");
            }
            return new Col(ref.sql(), item.alias() != null ? item.alias() : ref.name(), ref.type());
        }
        DataType type = null;
        String agg = DataSetExpr.aggregatedField(item.expr());
        if (agg != null && scope.resolve(agg) != null) {
            type = scope.resolve(agg).type();
        }
        return new Col(DataSetExpr.translate(item.expr(), scope), item.alias() != null ? item.alias() : item.expr(), type);
    }

    /** SELECT [DISTINCT] cols FROM ... tail; types H2 works out are read by describing the query. */
    private static DataSet build(boolean distinct, List<Col> cols, String fromAndTail, List<Object> params) {
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < cols.size(); i++) {
            Col c = cols.get(i);
            if (!names.add(c.name().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Duplicate field '" + c.name() + "' in result");
            }
            sql.append(i == 0 ? "" : ", ").append(c.sql()).append(" AS ").append(Store.quote(c.name()));
        }
        sql.append(" FROM ").append(fromAndTail);
        String text = sql.toString();
        return new DataSet(text, params, meta(cols, text, params));
    }

    private static RowMeta meta(List<Col> cols, String sql, List<Object> params) {
        RowMeta described = null;
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = cols.get(i).type();
            if (type == null) {
                if (described == null) {
                    described = describe(sql, params);
                }
                type = described.getField(i).getDataType();
            }
            fields[i] = new Field(cols.get(i).name(), type);
        }
        return new RowMeta(fields);
    }

    // ---- operations ------------------------------------------------------------------------

    public static DataSet filter(DataSet ds, String expr) {
        ds = flat(ds);
        Scope scope = DataSetExpr.scope(ds.getRowMeta(), "q");
        String cond = DataSetExpr.translate(expr, scope);
        String sql = "SELECT * FROM " + from(ds, "q") + " WHERE " + cond;
        return new DataSet(sql, params(ds), ds.getRowMeta());
    }

    /** Select items ("f", "f x", "expr as x", constants, case ... end, arithmetic). */
    public static DataSet select(DataSet ds, List<Item> items) {
        ds = flat(ds);
        Scope scope = DataSetExpr.scope(ds.getRowMeta(), "q");
        List<Col> cols = new ArrayList<>();
        for (Item item : items) {
            cols.add(column(item, scope));
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    /** All fields plus the given items. */
    public static DataSet addItems(DataSet ds, List<Item> items) {
        ds = flat(ds);
        Scope scope = DataSetExpr.scope(ds.getRowMeta(), "q");
        List<Col> cols = allColumns(ds.getRowMeta(), "q");
        for (Item item : items) {
            cols.add(column(item, scope));
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    /** All fields plus typed constants (algox addFields). */
    public static DataSet addConstants(DataSet ds, Field[] fields, Object[] values) {
        ds = flat(ds);
        List<Col> cols = allColumns(ds.getRowMeta(), "q");
        for (int i = 0; i < fields.length; i++) {
            Object v = values != null && i < values.length ? values[i] : null;
            cols.add(new Col(DataSetExpr.literal(v, fields[i].getDataType()), fields[i].getName(), fields[i].getDataType()));
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    /** All fields plus fields holding null. */
    public static DataSet addNullFields(DataSet ds, String[] names) {
        ds = flat(ds);
        List<Col> cols = allColumns(ds.getRowMeta(), "q");
        for (String name : names) {
            cols.add(new Col("NULL", name, DataType.StringType));
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    public static DataSet removeFields(DataSet ds, String[] names) {
        ds = flat(ds);
        RowMeta meta = ds.getRowMeta();
        Set<String> removed = new HashSet<>();
        for (String name : names) {
            removed.add(meta.getFieldName(meta.getFieldIndex(name)).toLowerCase(Locale.ROOT));
        }
        List<Col> cols = new ArrayList<>();
        for (Col c : allColumns(meta, "q")) {
            if (!removed.contains(c.name().toLowerCase(Locale.ROOT))) {
                cols.add(c);
            }
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    public static DataSet distinct(DataSet ds) {
        ds = flat(ds);
        return build(true, allColumns(ds.getRowMeta(), "q"), from(ds, "q"), params(ds));
    }

    /** Fields as "name" or "name asc" / "name desc". */
    public static DataSet orderBy(DataSet ds, String[] fields) {
        ds = flat(ds);
        Scope scope = DataSetExpr.scope(ds.getRowMeta(), "q");
        StringBuilder order = new StringBuilder();
        for (String f : fields) {
            String[] t = f.trim().split("\\s+");
            String dir = t.length > 1 && t[1].equalsIgnoreCase("desc") ? " DESC" : "";
            order.append(order.length() == 0 ? "" : ", ").append(DataSetExpr.translate(t[0], scope)).append(dir);
        }
        return new DataSet("SELECT * FROM " + from(ds, "q") + " ORDER BY " + order, params(ds), ds.getRowMeta());
    }

    /** Rows of all inputs, matched by position; names are the first input's. */
    public static DataSet union(DataSet first, DataSet... others) {
        List<DataSet> sets = new ArrayList<>();
        sets.add(flat(first));
        for (DataSet o : others) {
            sets.add(flat(o));
        }
        RowMeta meta = sets.get(0).getRowMeta();
        int n = meta.getFieldCount();
        boolean sameTypes = true;
        StringBuilder sql = new StringBuilder();
        for (int s = 0; s < sets.size(); s++) {
            RowMeta m = sets.get(s).getRowMeta();
            if (m.getFieldCount() != n) {
                throw new IllegalArgumentException("union: " + n + " fields (" + String.join(",", meta.getFieldNames())
                        + ") against " + m.getFieldCount() + " (" + String.join(",", m.getFieldNames()) + ")");
            }
            sql.append(s == 0 ? "SELECT " : " UNION ALL SELECT ");
            for (int i = 0; i < n; i++) {
                sameTypes &= m.getField(i).getDataType() == meta.getField(i).getDataType();
                sql.append(i == 0 ? "" : ", ").append("q").append(s).append('.').append(Store.quote(m.getFieldName(i)))
                        .append(" AS ").append(Store.quote(meta.getFieldName(i)));
            }
            sql.append(" FROM ").append(from(sets.get(s), "q" + s));
        }
        List<Object> params = params(sets.toArray(new DataSet[0]));
        String text = sql.toString();
        RowMeta result = meta;
        if (!sameTypes) {
            RowMeta described = describe(text, params);
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(meta.getFieldName(i), described.getField(i).getDataType());
            }
            result = new RowMeta(fields);
        }
        return new DataSet(text, params, result);
    }

    /** "select items [where ..] [group by ..] [having ..] [order by ..]" evaluated on the data set. */
    public static DataSet executeSql(DataSet ds, String query) {
        ds = flat(ds);
        DataSetExpr.Query q = DataSetExpr.parseQuery(query);
        Scope scope = DataSetExpr.scope(ds.getRowMeta(), "q");
        List<Col> cols = new ArrayList<>();
        for (Item item : DataSetExpr.items(q.select())) {
            cols.add(column(item, scope));
        }
        StringBuilder tail = new StringBuilder(from(ds, "q"));
        if (q.where() != null && !q.where().isBlank()) {
            tail.append(" WHERE ").append(DataSetExpr.translate(q.where(), scope));
        }
        if (q.groupBy() != null && !q.groupBy().isBlank()) {
            tail.append(" GROUP BY ");
            List<String> keys = DataSetExpr.splitTopLevel(q.groupBy());
            for (int i = 0; i < keys.size(); i++) {
                tail.append(i == 0 ? "" : ", ").append(DataSetExpr.translate(keys.get(i), scope));
            }
        }
        if (q.having() != null && !q.having().isBlank()) {
            tail.append(" HAVING ").append(DataSetExpr.translate(q.having(), scope));
        }
        if (q.orderBy() != null && !q.orderBy().isBlank()) {
            tail.append(" ORDER BY ");
            List<String> keys = DataSetExpr.splitTopLevel(q.orderBy());
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i).trim();
                String dir = "";
                String lower = k.toLowerCase(Locale.ROOT);
                if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                    dir = lower.endsWith(" desc") ? " DESC" : "";
                    k = k.substring(0, k.lastIndexOf(' ')).trim();
                }
                tail.append(i == 0 ? "" : ", ").append(DataSetExpr.translate(k, scope)).append(dir);
            }
        }
        return build(false, cols, tail.toString(), params(ds));
    }

    /** One aggregate of a grouping: sum, max, min, count, or maxp (max of field with proj's value). */
    public record Agg(String func, String field, String alias, String proj) {
        public Agg(String func, String field, String alias) {
            this(func, field, alias, null);
        }
    }

    /**
     * The grouping of {@code keys} (none: one group of all rows, no row when there are none) with
     * the aggregates; without aggregates the distinct keys.
     */
    public static DataSet aggregate(DataSet ds, String[] keys, List<Agg> aggs) {
        ds = flat(ds);
        RowMeta meta = ds.getRowMeta();
        Scope scope = DataSetExpr.scope(meta, "q");
        List<Ref> keyRefs = new ArrayList<>();
        for (String k : keys == null ? new String[0] : keys) {
            Ref r = scope.resolve(k);
            if (r == null) {
                throw new IllegalArgumentException("Unknown group field '" + k + "' (fields: " + scope.fieldList() + ")");
            }
            keyRefs.add(r);
        }
        boolean maxP = aggs.stream().anyMatch(a -> a.func().equals("maxp"));
        List<Col> cols = new ArrayList<>();
        for (Ref r : keyRefs) {
            cols.add(new Col(r.sql(), r.name(), r.type()));
        }
        StringBuilder partition = new StringBuilder();
        for (Ref r : keyRefs) {
            partition.append(partition.length() == 0 ? "PARTITION BY " : ", ").append(r.sql());
        }
        List<Col> plainCols = new ArrayList<>(cols);
        List<Col> windowCols = new ArrayList<>();
        for (Agg a : aggs) {
            Ref f = scope.resolve(a.field());
            if (f == null) {
                throw new IllegalArgumentException("Unknown field '" + a.field() + "' (fields: " + scope.fieldList() + ")");
            }
            String alias = a.alias() != null ? a.alias() : f.name();
            switch (a.func()) {
                case "maxp" -> {
                    Ref p = scope.resolve(a.proj());
                    if (p == null) {
                        throw new IllegalArgumentException("Unknown field '" + a.proj() + "' (fields: " + scope.fieldList() + ")");
                    }
                    cols.add(new Col(f.sql(), alias, f.type()));
                    cols.add(new Col(p.sql(), p.name(), p.type()));
                    plainCols.add(cols.get(cols.size() - 2));
                    plainCols.add(cols.get(cols.size() - 1));
                }
                case "count" -> {
                    cols.add(new Col("COUNT(" + f.sql() + ")", alias, DataType.LongType));
                    windowCols.add(new Col("COUNT(" + f.sql() + ") OVER (" + partition + ")", alias, DataType.LongType));
                }
                default -> {
                    String fn = a.func().toUpperCase(Locale.ROOT);
                    cols.add(new Col(fn + "(" + f.sql() + ")", alias, f.type()));
                    windowCols.add(new Col(fn + "(" + f.sql() + ") OVER (" + partition + ")", alias, f.type()));
                }
            }
        }
        if (!maxP) {
            StringBuilder tail = new StringBuilder(from(ds, "q"));
            if (!keyRefs.isEmpty()) {
                tail.append(" GROUP BY ");
                for (int i = 0; i < keyRefs.size(); i++) {
                    tail.append(i == 0 ? "" : ", ").append(keyRefs.get(i).sql());
                }
            } else {
                tail.append(" HAVING COUNT(*) > 0");
            }
            return build(false, cols, tail.toString(), params(ds));
        }
        // maxP: the row holding the maximum of each group (first such row), other aggregates as
        // window functions over the group.
        Agg first = aggs.stream().filter(a -> a.func().equals("maxp")).findFirst().orElseThrow();
        String order = scope.resolve(first.field()).sql() + " DESC NULLS LAST";
        List<Col> inner = new ArrayList<>(plainCols);
        inner.addAll(windowCols);
        inner.add(new Col("ROW_NUMBER() OVER (" + partition + " ORDER BY " + order + ")", "__rn", DataType.LongType));
        DataSet in = build(false, inner, from(ds, "q"), params(ds));
        List<Col> outer = new ArrayList<>();
        for (Col c : cols) {
            outer.add(new Col("w." + Store.quote(c.name()), c.name(), c.type()));
        }
        return build(false, outer, from(in, "w") + " WHERE w.\"__rn\" = 1", params(in));
    }

    /**
     * A join on pairs of (left field, right field). Items of the left list read left fields first,
     * items of the right list right fields first; with no lists, all left fields and the right
     * fields the left lacks.
     */
    public static DataSet join(DataSet left, DataSet right, boolean leftOuter, List<String[]> ons,
            List<Item> leftItems, List<Item> rightItems) {
        left = flat(left);
        right = flat(right);
        Scope l = DataSetExpr.scope(left.getRowMeta(), "l");
        Scope r = DataSetExpr.scope(right.getRowMeta(), "r");
        if (ons.isEmpty()) {
            throw new IllegalArgumentException("join without on(...)");
        }
        StringBuilder on = new StringBuilder();
        for (String[] pair : ons) {
            Ref a = l.resolve(pair[0]);
            Ref b = r.resolve(pair[1]);
            if (a == null || b == null) {
                throw new IllegalArgumentException("join on unknown field: " + pair[0] + " = " + pair[1]
                        + " (left: " + l.fieldList() + "; right: " + r.fieldList() + ")");
            }
            on.append(on.length() == 0 ? "" : " AND ").append(a.sql()).append(" = ").append(b.sql());
        }
        List<Col> cols = new ArrayList<>();
        if (leftItems == null && rightItems == null) {
            cols.addAll(allColumns(left.getRowMeta(), "l"));
            for (Col c : allColumns(right.getRowMeta(), "r")) {
                if (left.getRowMeta().getFieldIndex(c.name(), false) < 0) {
                    cols.add(c);
                }
            }
        } else {
            for (Item item : leftItems == null ? List.<Item>of() : leftItems) {
                cols.add(column(item, DataSetExpr.either(l, r)));
            }
            for (Item item : rightItems == null ? List.<Item>of() : rightItems) {
                cols.add(column(item, DataSetExpr.either(r, l)));
            }
        }
        String fromSql = from(left, "l") + (leftOuter ? " LEFT JOIN " : " INNER JOIN ") + from(right, "r") + " ON " + on;
        return build(false, cols, fromSql, params(left, right));
    }

    /** The data set with the fields renamed and typed by position as {@code meta} says (job inputs). */
    public static DataSet retype(DataSet ds, RowMeta meta) {
        RowMeta src = ds.getRowMeta();
        List<Col> cols = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (i >= src.getFieldCount()) {
                throw new IllegalArgumentException("The row meta has more fields (" + String.join(",", meta.getFieldNames())
                        + ") than the query (" + String.join(",", src.getFieldNames()) + ")");
            }
            String ref = "q." + Store.quote(src.getFieldName(i));
            DataType t = meta.getField(i).getDataType();
            if (t != src.getField(i).getDataType()) {
                ref = "CAST(" + ref + " AS " + sqlType(t) + ")";
            }
            cols.add(new Col(ref, meta.getFieldName(i), t));
        }
        return build(false, cols, from(ds, "q"), params(ds));
    }

    /**
     * The rows of a data set in groups of equal keys (no keys: one group), groups in the order of
     * their first row; rows hold the values in field order.
     */
    public static List<List<Object[]>> groups(DataSet ds, String[] keys) {
        RowMeta meta = ds.getRowMeta();
        int[] idx = new int[keys == null ? 0 : keys.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : run(ds.getSql(), new ArrayList<>(ds.getParams()), meta)) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                Object v = row[i];
                key.add(v instanceof BigDecimal b ? (b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros()) : v);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return new ArrayList<>(groups.values());
    }
}
