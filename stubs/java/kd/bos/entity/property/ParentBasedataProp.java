// Stand-in for the host platform's ParentBasedataProp.
package kd.bos.entity.property;

/** The parent field of a tree-shaped basedata; longNumberDLM separates long-number levels. */
public class ParentBasedataProp extends FieldProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String longNumberDLM) {
        super(name);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
