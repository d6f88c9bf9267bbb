// Stand-in for the host platform's DB.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

/** Raw SQL on a route. */
public class DB {

    public static void execute(DBRoute route, String sql) {
        throw new UnsupportedOperationException("DB.execute");
    }

    /** Runs the statement once per parameter row. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        throw new UnsupportedOperationException("DB.executeBatch");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
}
