// Stand-in for the host platform's MessageBoxOptions.
package kd.bos.form;

/** Buttons offered by a confirm box. */
public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
