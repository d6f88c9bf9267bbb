// Stand-in for the host platform's OperationStatus.
package kd.bos.bill;

/** Status a form is opened in. */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
