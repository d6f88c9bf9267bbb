// Stand-in for the host platform's BaseShowParameter.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Show parameter of a form bound to one data record (primary key and bill status). */
public class BaseShowParameter extends FormShowParameter {

    private Object pkId;
    private int billStatusValue;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatusValue(int billStatusValue) {
        this.billStatusValue = billStatusValue;
    }
}
