// Stand-in for the host platform's ReadWhere.
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

/** A where clause with "?" placeholders and its parameters, for IDataManager.read. */
public class ReadWhere {

    private final String sql;
    private final List<SqlParameter> params;

    public ReadWhere(String sql, List<SqlParameter> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public List<SqlParameter> getParams() {
        return params;
    }
}
