// Stand-in for the host platform's BillShowParameter.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

/** Show parameter of a bill form. */
public class BillShowParameter extends BaseShowParameter {
}
