// Stand-in for the host platform's TextEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a text field. */
public class TextEdit extends Control {
}
