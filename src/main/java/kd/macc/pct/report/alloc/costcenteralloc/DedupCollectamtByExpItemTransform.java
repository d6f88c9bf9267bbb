/*
 * Groups the result rows by period and reduces each group with SameExpItemCollectamtFunction,
 * keeping the source row layout.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DedupCollectamtByExpItemTransform implements IDataTransform {

    @Override
    public DataSet doTransform(DataSet srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        return srcData.groupBy(new String[]{"period"})
                .reduceGroup(new SameExpItemCollectamtFunction(rowMeta));
    }
}
