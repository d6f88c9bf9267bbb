// Stand-in for the host platform's JobSession.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.store.DataSets;

// A job built from inputs and DataSetX operations. Operations without functions are composed as
// queries on the store; map / reduceGroup functions write their rows into tables of their own.
// commit runs, on the calling thread and in creation order, the functions the outputs need, then
// keeps each DataSetOutput's rows for readDataSet. The timeout is not enforced.
public class JobSession {

    private final String name;
    private int stepSeq;
    private final Map<String, DataSetX> outputs = new LinkedHashMap<>();
    private final List<DataSetX> ignoredOutputs = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, input.toDataSet(), new TreeSet<>());
    }

    // A map or reduce step: fills its table from the input's rows when the job runs.
    abstract static class Step implements Comparable<Step> {
        final int id;
        final DataSet input;
        final RowMeta resultMeta;
        final String table;
        boolean done;

        Step(JobSession session, DataSet input, RowMeta resultMeta) {
            this.id = ++session.stepSeq;
            this.input = input;
            this.resultMeta = resultMeta;
            this.table = DataSets.createTable(resultMeta);
            DataSets.markPending(table, true);
        }

        DataSet result() {
            return new DataSet(DataSets.selectTable(table, resultMeta), null, resultMeta);
        }

        abstract List<Object[]> compute();

        void run() {
            if (!done) {
                DataSets.insert(table, resultMeta, compute().iterator());
                done = true;
                DataSets.markPending(table, false);
            }
        }

        @Override
        public int compareTo(Step o) {
            return Integer.compare(id, o.id);
        }
    }

    void output(String id, DataSetX dataSet) {
        if (id == null) {
            ignoredOutputs.add(dataSet);
        } else {
            outputs.put(id, dataSet);
        }
    }

    public void commit(long timeout, TimeUnit unit) {
        TreeSet<Step> steps = new TreeSet<>();
        for (DataSetX x : outputs.values()) {
            steps.addAll(x.steps);
        }
        for (DataSetX x : ignoredOutputs) {
            steps.addAll(x.steps);
        }
        for (Step step : steps) {
            step.run();
        }
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            results.put(e.getKey(), DataSets.materialise(e.getValue().dataSet()));
        }
        outputs.clear();
        ignoredOutputs.clear();
    }

    // The rows of a committed output (by DataSetOutput.getId()).
    public DataSet readDataSet(String outputId) {
        DataSet ds = results.get(outputId);
        if (ds == null) {
            throw new IllegalArgumentException("Job " + name + " has no committed output " + outputId);
        }
        return ds.copy();
    }
}
