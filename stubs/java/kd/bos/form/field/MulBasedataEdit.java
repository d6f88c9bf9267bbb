// Stand-in for the host platform's MulBasedataEdit.
package kd.bos.form.field;

/** The edit control of a multi-reference field. */
public class MulBasedataEdit extends BasedataEdit {
}
