// Stand-in for the host platform's Button.
package kd.bos.form.control;

/** A button; clicks reach the listeners added with addClickListener. */
public class Button extends Control {
}
