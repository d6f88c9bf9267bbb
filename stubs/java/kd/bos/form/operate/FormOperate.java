// Stand-in for the host platform's FormOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** An operation invoked on a form: key, display name, option variables and the selected list rows. */
public class FormOperate {

    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, LocaleString operateName, OperateOption option,
            ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.option = option == null ? OperateOption.create() : option;
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
