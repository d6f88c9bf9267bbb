// Stand-in for the host platform's DataSetOutput.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

// Collects a job's result rows; getId() names the result for JobSession.readDataSet.
public class DataSetOutput {

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }
}
