// Stand-in for the shared cost library's BatchExcuteHelper.
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

public class BatchExcuteHelper {

    /** Deletes the entity's rows matching the filter, batchSize at a time. */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean inNewTransaction) {
        throw new UnsupportedOperationException("BatchExcuteHelper.batchDelete");
    }
}
