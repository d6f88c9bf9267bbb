// Stand-in for the host platform's MulComboProp.
package kd.bos.entity.property;

/** A multi-select combo field and its items; the value is stored ",a,b," style. */
public class MulComboProp extends ComboProp {

    public MulComboProp(String name) {
        super(name);
    }
}
