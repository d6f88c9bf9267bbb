// Stand-in for the shared cost library's BatchExcuteHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BatchExcuteHelper {

    /**
     * Deletes the entity's rows matching the filter (with their entries), batchSize at a time; each
     * batch in a transaction of its own when inNewTransaction.
     */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean inNewTransaction) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{filter}, null, -1);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int size = Math.max(1, batchSize);
        for (int from = 0; from < pks.size(); from += size) {
            Object[] batch = pks.subList(from, Math.min(pks.size(), from + size)).toArray();
            if (!inNewTransaction) {
                DeleteServiceHelper.delete(type, batch);
                continue;
            }
            try (TXHandle tx = TX.requiresNew()) {
                DeleteServiceHelper.delete(type, batch);
            }
        }
    }
}
