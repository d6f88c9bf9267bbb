// Stand-in for the host platform's MapFunction.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

// Maps each row to one output row. The job sets sourceRowMeta to the layout of the input rows
// before running the function.
public abstract class MapFunction implements Serializable {

    protected RowMeta sourceRowMeta;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
