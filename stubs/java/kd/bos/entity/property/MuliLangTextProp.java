// Stand-in for the host platform's MuliLangTextProp.
package kd.bos.entity.property;

/** A multi-language text field; it holds and reads as the text of the current language. */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name);
    }
}
