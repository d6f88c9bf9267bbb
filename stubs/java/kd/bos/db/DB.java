// Stand-in for the host platform's DB.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Host;

/**
 * Raw SQL on the host's store (every route is the same H2 database); runs in the calling thread's
 * transaction when one is open. Parameters may be plain values or SqlParameter objects.
 */
public class DB {

    public static void execute(DBRoute route, String sql) {
        Host.current().store().execute(sql, List.of());
    }

    /** Runs the statement once per parameter row. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Host.current().store().executeBatch(sql, params);
    }

    /** A re-runnable data set over the query; its fields are the query's column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        // algoKey and route are ignored here, whereas the platform queries the database of the
        // given route.
        return new DataSet(sql, List.of(), null);
    }
}
