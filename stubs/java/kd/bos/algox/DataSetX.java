// Stand-in for the host platform's DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.host.store.DataSetExpr;
import kd.bos.host.store.DataSets;

// A data set of a job: a query on the store that may read the tables of the job's map / reduce
// steps (filled when the session commits). An aggregate result (groupBy(..).sum(..)) keeps its
// grouping, so that sum/max/min chained on it add aggregates to the same grouping.
public class DataSetX {

    final JobSession session;
    private final DataSet ds;
    final TreeSet<JobSession.Step> steps;
    private final DataSet groupSource;
    private final String[] groupKeys;
    private final List<DataSets.Agg> aggs;

    DataSetX(JobSession session, DataSet ds, TreeSet<JobSession.Step> steps) {
        this(session, ds, steps, null, null, null);
    }

    private DataSetX(JobSession session, DataSet ds, TreeSet<JobSession.Step> steps, DataSet groupSource,
            String[] groupKeys, List<DataSets.Agg> aggs) {
        this.session = session;
        this.ds = ds;
        this.steps = steps;
        this.groupSource = groupSource;
        this.groupKeys = groupKeys;
        this.aggs = aggs;
    }

    DataSet dataSet() {
        return ds;
    }

    private DataSetX derive(DataSet result) {
        return settle(new DataSetX(session, result, steps));
    }

    private DataSetX derive(DataSet result, DataSetX other) {
        TreeSet<JobSession.Step> all = new TreeSet<>(steps);
        all.addAll(other.steps);
        return settle(new DataSetX(session, result, all));
    }

    // A query grown long (a set joined into itself again and again) is kept in a table of its own
    // when the job runs, so that later operations wrap the short query of that table.
    private static DataSetX settle(DataSetX x) {
        if (!DataSets.isLong(x.ds)) {
            return x;
        }
        JobSession.Step step = new JobSession.Step(x.session, x.ds, x.getRowMeta()) {
            @Override
            List<Object[]> compute() {
                return DataSets.run(input.getSql(), new ArrayList<>(input.getParams()), input.getRowMeta());
            }
        };
        return x.stepResult(step);
    }

    static DataSetX aggregate(DataSetX source, String[] keys, List<DataSets.Agg> aggs) {
        DataSet result = DataSets.aggregate(source.ds, keys, aggs);
        return new DataSetX(source.session, result, source.steps, source.ds, keys, aggs);
    }

    private DataSetX withAgg(DataSets.Agg agg) {
        List<DataSets.Agg> more = new ArrayList<>(aggs == null ? List.of() : aggs);
        more.add(agg);
        return aggs == null ? aggregate(this, new String[0], more) : aggregate(sourceX(), groupKeys, more);
    }

    private DataSetX sourceX() {
        return new DataSetX(session, groupSource, steps);
    }

    public RowMeta getRowMeta() {
        return ds.getRowMeta();
    }

    public DataSetX filter(String expr) {
        return derive(ds.filter(expr));
    }

    public DataSetX select(String[] exprs) {
        return derive(ds.select(exprs));
    }

    // Fields holding the given constants (typed by the fields).
    public DataSetX addFields(Field[] fields, Object[] values) {
        return derive(DataSets.addConstants(ds, fields, values));
    }

    // The function gets sourceRowMeta (this layout) before its result layout is asked for.
    public DataSetX map(MapFunction function) {
        function.sourceRowMeta = getRowMeta();
        RowMeta in = getRowMeta();
        JobSession.Step step = new JobSession.Step(session, ds, function.getResultRowMeta()) {
            @Override
            List<Object[]> compute() {
                List<Object[]> out = new ArrayList<>();
                for (Object[] values : DataSets.run(input.getSql(), new ArrayList<>(input.getParams()), in)) {
                    RowX row = function.map(new RowX(values));
                    if (row != null) {
                        out.add(row.values().clone());
                    }
                }
                return out;
            }
        };
        return stepResult(step);
    }

    private DataSetX stepResult(JobSession.Step step) {
        TreeSet<JobSession.Step> all = new TreeSet<>(steps);
        all.add(step);
        return new DataSetX(session, step.result(), all);
    }

    // All rows form one group.
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduceGroup(new String[0], function);
    }

    DataSetX reduceGroup(String[] keys, GroupReduceFunction function) {
        function.sourceRowMeta = getRowMeta();
        JobSession.Step step = new JobSession.Step(session, ds, function.getResultRowMeta()) {
            @Override
            List<Object[]> compute() {
                List<Object[]> out = new ArrayList<>();
                for (List<Object[]> group : DataSets.groups(input, keys)) {
                    List<RowX> rows = new ArrayList<>(group.size());
                    for (Object[] values : group) {
                        rows.add(new RowX(values));
                    }
                    function.reduce(rows, row -> out.add(row.values().clone()));
                }
                return out;
            }
        };
        return stepResult(step);
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    public DataSetX orderBy(String[] fields) {
        return derive(ds.orderBy(fields));
    }

    // On an aggregate result: one more aggregate of the same grouping; else over all rows.
    public DataSetX sum(String field) {
        return withAgg(new DataSets.Agg("sum", field, null));
    }

    public DataSetX max(String field) {
        return withAgg(new DataSets.Agg("max", field, null));
    }

    public DataSetX min(String field) {
        return withAgg(new DataSets.Agg("min", field, null));
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, false);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, true);
    }

    // Rows of both, matched by position.
    public DataSetX union(DataSetX other) {
        return derive(ds.union(other.ds), other);
    }

    DataSetX joined(DataSetX other, boolean leftOuter, List<String[]> ons, String[] leftFields, String[] rightFields) {
        DataSet result = DataSets.join(ds, other.ds, leftOuter, ons, DataSetExpr.items(leftFields),
                DataSetExpr.items(rightFields));
        return derive(result, other);
    }

    public void output(DataSetOutput output) {
        session.output(output.getId(), this);
    }

    public void output(IgnoreOutput output) {
        session.output(null, this);
    }
}
