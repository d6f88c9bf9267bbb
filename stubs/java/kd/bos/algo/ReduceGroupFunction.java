// Stand-in for the host platform's ReduceGroupFunction.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

// Reduces the rows of one group to output rows laid out as getResultRowMeta() describes.
public abstract class ReduceGroupFunction implements Serializable {

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
