// Stand-in for the host platform's GroupReduceFunction.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

// Reduces the rows of one group, handing output rows to the collector. The job sets
// sourceRowMeta to the layout of the input rows before running the function.
public abstract class GroupReduceFunction implements Serializable {

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
