// Stand-in for the host platform's Algo.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    // Reads the rows out of the iterator into an in-memory data set.
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return new DataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
