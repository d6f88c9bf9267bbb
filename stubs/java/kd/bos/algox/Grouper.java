// Stand-in for the host platform's Grouper.
package kd.bos.algox;

import java.util.List;

import kd.bos.host.store.DataSets;

// The grouping of a job data set by fields.
public class Grouper {

    private final DataSetX source;
    private final String[] keys;

    Grouper(DataSetX source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    // The function gets the rows of each group; its sourceRowMeta is the layout of the grouped set.
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return source.reduceGroup(keys, function);
    }

    public DataSetX sum(String field) {
        return DataSetX.aggregate(source, keys, List.of(new DataSets.Agg("sum", field, null)));
    }

    // The sum of field, named alias.
    public DataSetX sum(String field, String alias) {
        return DataSetX.aggregate(source, keys, List.of(new DataSets.Agg("sum", field, alias)));
    }

    public DataSetX max(String field) {
        return DataSetX.aggregate(source, keys, List.of(new DataSets.Agg("max", field, null)));
    }

    public DataSetX min(String field) {
        return DataSetX.aggregate(source, keys, List.of(new DataSets.Agg("min", field, null)));
    }
}
