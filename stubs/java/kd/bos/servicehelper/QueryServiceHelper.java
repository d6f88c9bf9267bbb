// Stand-in for the host platform's QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.store.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Read-only queries on entities: plain rows (properties named by the select aliases), one row, a
 * DataSet, existence, primary keys. Select items "a.b", "a.b x", "a.b as x", constants; filters
 * and order follow references and entries (one row per entry row).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return Orm.query(entityName, selectFields, filters, orderBy, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, -1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        // algoKey is ignored here, while the platform uses it as the key of the DataSet it
        // creates.
        return Orm.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Orm.exists(entityName, filters);
    }

    /** Whether a row with this primary key exists. */
    public static boolean exists(String entityName, Object pk) {
        if (pk == null) {
            return false;
        }
        return Orm.exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** Primary keys of the matching objects, in order; top <= 0 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        EntityMetadata.get(entityName);
        return Orm.queryPrimaryKeys(entityName, filters, orderBy, top);
    }
}
