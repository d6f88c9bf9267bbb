// Stand-in for the host platform's AbstractBillPlugIn.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
