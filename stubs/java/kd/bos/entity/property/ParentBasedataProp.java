// Stand-in for the host platform's ParentBasedataProp.
package kd.bos.entity.property;

/** The parent field of a tree-shaped basedata; longNumberDLM separates long-number levels. */
public class ParentBasedataProp extends BasedataProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String longNumberDLM) {
        this(name, null, longNumberDLM);
    }

    public ParentBasedataProp(String name, String baseEntityId, String longNumberDLM) {
        super(name, baseEntityId);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
