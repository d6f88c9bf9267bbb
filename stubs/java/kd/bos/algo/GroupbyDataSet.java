// Stand-in for the host platform's GroupbyDataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.store.DataSets;

// A grouping of a data set; the aggregates are collected in place (callers may drop the result of
// sum/max) and finish() gives one row per group: the keys, then the aggregates in call order.
// Without keys all rows form one group (no row when there are none); without aggregates finish()
// gives the distinct keys.
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<DataSets.Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new DataSets.Agg("sum", field, null));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new DataSets.Agg("max", field, null));
        return this;
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new DataSets.Agg("max", field, alias));
        return this;
    }

    // The maximum of field, together with projField taken from the row holding that maximum.
    public GroupbyDataSet maxP(String field, String projField) {
        aggs.add(new DataSets.Agg("maxp", field, null, projField));
        return this;
    }

    // The function gets the rows of each group (in their order) and collects its output rows.
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta in = source.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : DataSets.groups(source, keys)) {
            function.reduce(rows(in, group), values -> out.add(values.clone()));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    // The function turns the rows of each group into output rows.
    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta in = source.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : DataSets.groups(source, keys)) {
            Iterator<Object[]> result = function.reduce(rows(in, group));
            while (result != null && result.hasNext()) {
                out.add(result.next());
            }
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    private static Iterator<Row> rows(RowMeta meta, List<Object[]> group) {
        List<Row> rows = new ArrayList<>(group.size());
        for (Object[] values : group) {
            rows.add(new Row(meta, values));
        }
        return rows.iterator();
    }

    public DataSet finish() {
        return DataSets.aggregate(source, keys, aggs);
    }
}
