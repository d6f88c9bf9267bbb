// Stand-in for the host platform's Algo.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.host.store.DataSets;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    // Writes the rows into a table of the host's store; the data set reads them back (re-runnable).
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(DataSets.materialise(rowMeta, rows), null, rowMeta);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
