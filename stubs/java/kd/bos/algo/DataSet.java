// Stand-in for the host platform's DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.host.store.DataSets;
import kd.bos.host.store.Store;

// A forward-only set of rows backed by a re-runnable SQL query on the host's store: iterating
// runs the query once and consumes the rows (iterator() returns the data set itself); copy() gives
// a fresh data set over the same query. Operations wrap the query as a subquery.
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String sql;
    private final List<Object> params;
    private RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    // A data set over a query of the host's store; a null rowMeta is read from the query.
    public DataSet(String sql, List<?> params, RowMeta rowMeta) {
        this.sql = sql;
        this.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
        this.rowMeta = rowMeta;
    }

    // The rows are written into a table of the store, so the data set can be re-run.
    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this(DataSets.materialise(rowMeta, rows.iterator()), null, rowMeta);
    }

    // The query behind this data set (for the host's engine).
    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return Collections.unmodifiableList(params);
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = DataSets.describe(sql, params);
        }
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            rows = DataSets.run(sql, params, getRowMeta());
        }
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    // True when no rows are left to read.
    public boolean isEmpty() {
        return !hasNext();
    }

    // A new data set over the same query, from its first row.
    public DataSet copy() {
        return new DataSet(sql, params, rowMeta);
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        cursor = 0;
    }

    public DataSet filter(String expr) {
        throw new UnsupportedOperationException("DataSet.filter");
    }

    public DataSet select(String exprs) {
        throw new UnsupportedOperationException("DataSet.select");
    }

    public DataSet select(String[] exprs) {
        throw new UnsupportedOperationException("DataSet.select");
    }

    public DataSet addField(String expr, String alias) {
        throw new UnsupportedOperationException("DataSet.addField");
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        throw new UnsupportedOperationException("DataSet.addFields");
    }

    public DataSet addNullField(String... fields) {
        throw new UnsupportedOperationException("DataSet.addNullField");
    }

    public DataSet removeFields(String[] fields) {
        throw new UnsupportedOperationException("DataSet.removeFields");
    }

    public DataSet distinct() {
        throw new UnsupportedOperationException("DataSet.distinct");
    }

    public DataSet executeSql(String sql) {
        throw new UnsupportedOperationException("DataSet.executeSql");
    }

    // Fields as "name" or "name asc" / "name desc".
    public DataSet orderBy(String[] fields) {
        StringBuilder order = new StringBuilder();
        for (String f : fields) {
            String[] t = f.trim().split("\\s+");
            getRowMeta().getFieldIndex(t[0]);
            order.append(order.length() == 0 ? "" : ", ").append(Store.quote(t[0]));
            if (t.length > 1 && t[1].equalsIgnoreCase("desc")) {
                order.append(" DESC");
            }
        }
        return new DataSet("SELECT * FROM (" + sql + ") q ORDER BY " + order, params, rowMeta);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        throw new UnsupportedOperationException("DataSet.groupBy");
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        throw new UnsupportedOperationException("DataSet.join");
    }

    public JoinDataSet leftJoin(DataSet other) {
        throw new UnsupportedOperationException("DataSet.leftJoin");
    }

    public DataSet union(DataSet other) {
        throw new UnsupportedOperationException("DataSet.union");
    }

    public DataSet union(DataSet[] others) {
        throw new UnsupportedOperationException("DataSet.union");
    }

    // The number of rows with a non-null value of the field (distinct values when asked).
    public int count(String field, boolean distinct) {
        getRowMeta().getFieldIndex(field);
        String countSql = "SELECT COUNT(" + (distinct ? "DISTINCT " : "") + Store.quote(field) + ") FROM (" + sql + ") q";
        List<Object[]> result = DataSets.run(countSql, params, new RowMeta(new Field[] {new Field("count", DataType.LongType)}));
        return ((Long) result.get(0)[0]).intValue();
    }
}
