// Stand-in for the host platform's ShowFormHelper.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters. */
public class ShowFormHelper {

    /**
     * Show parameter of the list of billFormId. Only the bill form id is kept; the selection
     * flags (isMultiSelect, f7Style, isShowApproved) are not represented here.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return parameter;
    }
}
