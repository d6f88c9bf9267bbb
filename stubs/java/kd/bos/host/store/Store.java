// The in-process host stand-in: the H2 store (connections, transactions, raw SQL, DDL, id sequence).
package kd.bos.host.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.meta.EntryType;

/**
 * One fresh in-memory H2 database. Statements run on the calling thread's transaction when it has
 * one (TX.required / requiresNew), otherwise on a pooled auto-commit connection. Identifiers are
 * case-insensitive (quoted ones too).
 */
public final class Store implements AutoCloseable {

    /** First id the sequence hands out; fixture ids are expected below it. */
    public static final long FIRST_ID = 1_000_000_000_000L;

    private final String dbName;
    private final JdbcConnectionPool pool;
    private final AtomicLong ids = new AtomicLong(FIRST_ID);
    private final AtomicInteger tempTables = new AtomicInteger();
    private final ThreadLocal<Deque<Tx>> txs = ThreadLocal.withInitial(ArrayDeque::new);
    private final Set<String> ensuredTables = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public Store(String dbName) {
        this.dbName = dbName;
        String url = "jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND"
                + ";LOCK_TIMEOUT=20000";
        this.pool = JdbcConnectionPool.create(url, "sa", "");
        this.pool.setMaxConnections(64);
    }

    public String getDbName() {
        return dbName;
    }

    /** A new id from the store's sequence. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** A new unique name for a materialised temporary table. */
    public String newTempTableName() {
        return "tmp_ds_" + tempTables.incrementAndGet();
    }

    // ---- connections and transactions ----------------------------------------------------

    /** Work on a connection. */
    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    /** Runs {@code work} on this thread's transaction, or on an auto-commit connection. */
    public <T> T run(SqlWork<T> work) {
        checkOpen();
        Deque<Tx> stack = txs.get();
        try {
            if (!stack.isEmpty()) {
                return work.run(stack.peek().conn);
            }
            try (Connection conn = pool.getConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new StoreException(e.getMessage(), e);
        }
    }

    /** Runs {@code work} on an auto-commit connection of its own, outside any transaction (DDL). */
    public <T> T runAutoCommit(SqlWork<T> work) {
        checkOpen();
        try (Connection conn = pool.getConnection()) {
            return work.run(conn);
        } catch (SQLException e) {
            throw new StoreException(e.getMessage(), e);
        }
    }

    /** Whether the calling thread runs in a transaction. */
    public boolean inTransaction() {
        return !txs.get().isEmpty();
    }

    /**
     * Starts a transaction on this thread: a new one (own connection, committed on close unless
     * marked for rollback) when {@code requiresNew} or when none runs, else joins the running one.
     */
    public Tx begin(boolean requiresNew) {
        checkOpen();
        Deque<Tx> stack = txs.get();
        Tx tx;
        if (!requiresNew && !stack.isEmpty()) {
            tx = new Tx(stack.peek().root);
        } else {
            try {
                Connection conn = pool.getConnection();
                conn.setAutoCommit(false);
                tx = new Tx(conn);
            } catch (SQLException e) {
                throw new StoreException(e.getMessage(), e);
            }
        }
        stack.push(tx);
        return tx;
    }

    /** A transaction scope; the root of a joined scope owns the connection. */
    public final class Tx {
        final Connection conn;
        final Tx root;
        private boolean rollbackOnly;
        private boolean ended;

        private Tx(Connection conn) {
            this.conn = conn;
            this.root = this;
        }

        private Tx(Tx root) {
            this.conn = root.conn;
            this.root = root;
        }

        /** Rolls the whole transaction back when its owner ends. */
        public void markRollback() {
            root.rollbackOnly = true;
        }

        public boolean isRollbackOnly() {
            return root.rollbackOnly;
        }

        /** Ends this scope: the owner commits (or rolls back when marked) and frees the connection. */
        public void end() {
            if (ended) {
                return;
            }
            ended = true;
            txs.get().remove(this);
            if (root != this) {
                return;
            }
            try {
                if (rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
            } catch (SQLException e) {
                throw new StoreException(e.getMessage(), e);
            } finally {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException e) {
                    // the connection is gone with the database
                }
            }
        }
    }

    /** Runs {@code body} in a transaction (joined when one runs); an exception rolls it back. */
    public <T> T inTx(java.util.function.Supplier<T> body) {
        Tx tx = begin(false);
        try {
            return body.get();
        } catch (RuntimeException | Error e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    // ---- raw SQL -------------------------------------------------------------------------

    public int execute(String sql, List<?> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** Runs a statement without parameters (DDL or DML); returns the update count (0 for DDL). */
    public int executeRaw(String sql) {
        return run(conn -> {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
                return Math.max(st.getUpdateCount(), 0);
            }
        });
    }

    /** Runs DDL on its own auto-commit connection, so that no running transaction gets committed. */
    public void executeDdl(String sql) {
        runAutoCommit(conn -> {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
                return Math.max(st.getUpdateCount(), 0);
            }
        });
    }

    public int[] executeBatch(String sql, List<Object[]> rows) {
        if (rows == null || rows.isEmpty()) {
            return new int[0];
        }
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(ps, row == null ? Collections.emptyList() : java.util.Arrays.asList(row));
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** The result of a query: column labels, JDBC types and the rows (values as entities hold them). */
    public static final class Result {
        public final List<String> labels = new ArrayList<>();
        public final List<Integer> sqlTypes = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public Result query(String sql, List<?> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    Result result = new Result();
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    for (int i = 1; i <= n; i++) {
                        result.labels.add(md.getColumnLabel(i));
                        result.sqlTypes.add(md.getColumnType(i));
                    }
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            row[i] = Values.fromJdbc(rs.getObject(i + 1));
                        }
                        result.rows.add(row);
                    }
                    return result;
                }
            }
        });
    }

    /** Column labels and JDBC types of a query, without running it. */
    public Result describe(String sql, List<?> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ResultSetMetaData md = ps.getMetaData();
                Result result = new Result();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    result.labels.add(md.getColumnLabel(i));
                    result.sqlTypes.add(md.getColumnType(i));
                }
                return result;
            }
        });
    }

    static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Values.toJdbc(unwrap(params.get(i))));
        }
    }

    /** The value of a parameter object (SqlParameter of either package) or the value itself. */
    static Object unwrap(Object p) {
        if (p instanceof kd.bos.db.SqlParameter s) {
            return s.getValue();
        }
        if (p instanceof kd.bos.dataentity.SqlParameter s) {
            return s.getValue();
        }
        return p;
    }

    // ---- DDL -----------------------------------------------------------------------------

    /** Creates (or completes) the tables of an entity type: header, entries, multi-references. */
    public void createTables(DynamicObjectType type) {
        Map<String, String> columns = new LinkedHashMap<>();
        String pkColumn = null;
        if (type.getPrimaryKey() instanceof FieldProp pk) {
            pkColumn = pk.getAlias();
        }
        if (type instanceof EntryType e) {
            columns.put(e.getParentColumn(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp f && f.getDbType() != null && f.getAlias() != null) {
                columns.putIfAbsent(f.getAlias().toLowerCase(), f.getDbType());
            }
        }
        ensureTable(type.getAlias(), pkColumn, columns);
        if (type instanceof EntryType e) {
            executeDdl("CREATE INDEX IF NOT EXISTS " + quote("ix_" + type.getAlias() + "_" + e.getParentColumn())
                    + " ON " + type.getAlias() + " (" + e.getParentColumn() + ")");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp e) {
                createTables(e.getDynamicCollectionItemPropertyType());
            }
        }
    }

    /**
     * Creates the table when missing and adds the columns it lacks. Column types: H2 types;
     * a type may carry "PRIMARY KEY" (only applied when the table is created).
     */
    public void ensureTable(String table, String pkColumn, Map<String, String> columns) {
        Set<String> existing = existingColumns(table);
        if (existing.isEmpty()) {
            StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            boolean first = true;
            for (Map.Entry<String, String> c : columns.entrySet()) {
                if (!first) {
                    create.append(", ");
                }
                first = false;
                create.append(c.getKey()).append(' ').append(c.getValue());
            }
            if (pkColumn != null && columns.values().stream().noneMatch(t -> t.contains("PRIMARY KEY"))) {
                create.append(", PRIMARY KEY (").append(pkColumn).append(')');
            }
            create.append(')');
            executeDdl(create.toString());
            existing = existingColumns(table);
        }
        for (Map.Entry<String, String> c : columns.entrySet()) {
            if (existing.contains(c.getKey().toLowerCase())) {
                continue;
            }
            // Only what a table made by another entity lacks; DDL runs outside any transaction.
            String colType = c.getValue().replace("NOT NULL PRIMARY KEY", "").replace("PRIMARY KEY", "").trim();
            executeDdl("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + colType);
        }
    }

    /** Lower-case column names of a table; empty when the table does not exist. */
    private Set<String> existingColumns(String table) {
        return runAutoCommit(conn -> {
            Set<String> cols = new java.util.HashSet<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT column_name FROM information_schema.columns"
                    + " WHERE LOWER(table_name) = ? AND table_schema = 'public'")) {
                ps.setString(1, table.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cols.add(rs.getString(1).toLowerCase());
                    }
                }
            }
            return cols;
        });
    }

    /** Marks a table as made for this store; returns false when it already was. */
    public boolean markEnsured(String key) {
        return ensuredTables.add(key.toLowerCase());
    }

    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The store " + dbName + " is closed");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        try (Connection conn = pool.getConnection(); Statement st = conn.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already gone
        }
        closed = true;
        pool.dispose();
    }
}
