// Stand-in for the host platform's LargeTextProp.
package kd.bos.entity.property;

/** A large text field x; its full text is the companion property x_tag (a TextProp). */
public class LargeTextProp extends TextProp {

    public LargeTextProp(String name) {
        super(name);
    }

    public String getTagPropName() {
        return getName() + "_tag";
    }
}
