// Stand-in for the host platform's DataSetX.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;

public class DataSetX {

    public RowMeta getRowMeta() {
        throw new UnsupportedOperationException("DataSetX.getRowMeta");
    }

    public DataSetX filter(String expr) {
        throw new UnsupportedOperationException("DataSetX.filter");
    }

    public DataSetX select(String[] exprs) {
        throw new UnsupportedOperationException("DataSetX.select");
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        throw new UnsupportedOperationException("DataSetX.addFields");
    }

    public DataSetX map(MapFunction function) {
        throw new UnsupportedOperationException("DataSetX.map");
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        throw new UnsupportedOperationException("DataSetX.reduceGroup");
    }

    public Grouper groupBy(String[] fields) {
        throw new UnsupportedOperationException("DataSetX.groupBy");
    }

    public DataSetX orderBy(String[] fields) {
        throw new UnsupportedOperationException("DataSetX.orderBy");
    }

    public DataSetX sum(String field) {
        throw new UnsupportedOperationException("DataSetX.sum");
    }

    public DataSetX max(String field) {
        throw new UnsupportedOperationException("DataSetX.max");
    }

    public DataSetX min(String field) {
        throw new UnsupportedOperationException("DataSetX.min");
    }

    public JoinDataSetX join(DataSetX other) {
        throw new UnsupportedOperationException("DataSetX.join");
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        throw new UnsupportedOperationException("DataSetX.leftJoin");
    }

    public DataSetX union(DataSetX other) {
        throw new UnsupportedOperationException("DataSetX.union");
    }

    public void output(DataSetOutput output) {
        throw new UnsupportedOperationException("DataSetX.output");
    }

    public void output(IgnoreOutput output) {
        throw new UnsupportedOperationException("DataSetX.output");
    }
}
