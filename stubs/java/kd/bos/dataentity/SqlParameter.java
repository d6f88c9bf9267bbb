// Stand-in for the host platform's SqlParameter.
package kd.bos.dataentity;

/** A named SQL parameter with its java.sql.Types code and value. */
public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
