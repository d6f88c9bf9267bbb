// Stand-in for the host platform's DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// A forward-only set of rows: iterating consumes it (iterator() returns the data set itself), so
// callers copy() it to read it again. Rows are held in memory; the relational operations need the
// query engine and are not available yet.
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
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

    // A new data set holding the rows not yet read; this one is left as it was.
    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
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

    public DataSet orderBy(String[] fields) {
        throw new UnsupportedOperationException("DataSet.orderBy");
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

    public int count(String field, boolean distinct) {
        throw new UnsupportedOperationException("DataSet.count");
    }
}
