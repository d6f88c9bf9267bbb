// Stand-in for the host platform's ConfirmTypes.
package kd.bos.form;

/** Kind of a confirm box. */
public enum ConfirmTypes {
    Default,
    Save
}
