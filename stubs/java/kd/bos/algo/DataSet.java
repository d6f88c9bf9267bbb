// Stand-in for the host platform's DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.host.store.DataSetExpr;
import kd.bos.host.store.DataSets;
import kd.bos.host.store.Store;

// A forward-only set of rows backed by a re-runnable SQL query on the host's store: iterating
// runs the query once and consumes the rows (iterator() returns the data set itself); copy() gives
// a fresh data set over the same query. Operations wrap the query as a derived table (see
// kd.bos.host.store.DataSets), so one data set may be derived any number of times.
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
        return DataSets.filter(this, expr);
    }

    // Items "f", "f x", "expr as x" separated by commas.
    public DataSet select(String exprs) {
        return DataSets.select(this, DataSetExpr.items(exprs));
    }

    public DataSet select(String[] exprs) {
        return DataSets.select(this, DataSetExpr.items(exprs));
    }

    public DataSet addField(String expr, String alias) {
        return DataSets.addItems(this, List.of(new DataSetExpr.Item(expr, alias)));
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<DataSetExpr.Item> items = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            items.add(new DataSetExpr.Item(exprs[i], aliases[i]));
        }
        return DataSets.addItems(this, items);
    }

    public DataSet addNullField(String... fields) {
        return DataSets.addNullFields(this, fields);
    }

    public DataSet removeFields(String[] fields) {
        return DataSets.removeFields(this, fields);
    }

    public DataSet distinct() {
        return DataSets.distinct(this);
    }

    // "select items [where ..] [group by ..] [having ..] [order by ..]" on this data set (no FROM).
    public DataSet executeSql(String sql) {
        return DataSets.executeSql(this, sql);
    }

    // Fields as "name" or "name asc" / "name desc".
    public DataSet orderBy(String[] fields) {
        return DataSets.orderBy(this, fields);
    }

    // No fields (or null): one group of all rows.
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    // The rows of both, matched by position.
    public DataSet union(DataSet other) {
        return DataSets.union(this, other);
    }

    public DataSet union(DataSet[] others) {
        return DataSets.union(this, others);
    }

    // The number of rows with a non-null value of the field (distinct values when asked).
    public int count(String field, boolean distinct) {
        getRowMeta().getFieldIndex(field);
        String countSql = "SELECT COUNT(" + (distinct ? "DISTINCT " : "") + Store.quote(field) + ") FROM (" + sql + ") q";
        List<Object[]> result = DataSets.run(countSql, params, new RowMeta(new Field[] {new Field("count", DataType.LongType)}));
        return ((Long) result.get(0)[0]).intValue();
    }
}
