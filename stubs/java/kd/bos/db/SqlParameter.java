// Stand-in for the host platform's SqlParameter.
package kd.bos.db;

/** One SQL parameter: its name, its java.sql.Types code and its value. */
public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }
}
