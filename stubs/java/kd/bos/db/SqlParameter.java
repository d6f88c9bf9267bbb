// Stand-in for the host platform's SqlParameter.
package kd.bos.db;

/** One SQL parameter of the DB API: the same parameter as the data-entity one. */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
