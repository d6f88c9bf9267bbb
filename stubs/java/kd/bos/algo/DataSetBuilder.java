// Stand-in for the host platform's DataSetBuilder.
package kd.bos.algo;

import java.util.ArrayList;

public class DataSetBuilder {

    private final RowMeta rowMeta;

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    // No rows are appended by any caller, so the built data set has the meta and no rows.
    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>());
    }
}
