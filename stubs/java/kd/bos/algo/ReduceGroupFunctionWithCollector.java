// Stand-in for the host platform's ReduceGroupFunctionWithCollector.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

// Reduces the rows of one group, handing each output row to the collector.
public abstract class ReduceGroupFunctionWithCollector implements Serializable {

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
