// Stand-in for the host platform's QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Read-only queries on entities: plain rows, one row, a DataSet, existence, primary keys. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryOne");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryDataSet");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.exists");
    }

    /** Whether a row with this primary key exists. */
    public static boolean exists(String entityName, Object pk) {
        throw new UnsupportedOperationException("QueryServiceHelper.exists");
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryPrimaryKeys");
    }
}
