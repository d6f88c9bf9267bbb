// Stand-in for the host platform's BillEntityType.
package kd.bos.entity;

/** Metadata of a bill entity. */
public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
