// Stand-in for the host platform's PKFieldProp.
package kd.bos.entity.property;

/** The primary key property ("id"): a long. */
public class PKFieldProp extends LongProp {

    public PKFieldProp(String name) {
        super(name);
    }

    @Override
    public String getDbType() {
        return "BIGINT NOT NULL PRIMARY KEY";
    }
}
