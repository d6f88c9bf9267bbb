/*
 * Sets up the detail form of a calculation report entry, which CalcReportEdit opens with the row's
 * primary key in the "entryId" custom parameter. On initialize that key becomes the bill's primary
 * key and the form opens in view status. After binding, the "status" field is shown only if some
 * entry row has a non-blank status.
 */
package kd.macc.pct.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class CalcReportDetailEdit extends AbstractFormPlugin {

    /**
     * 表单初始化, 按entryId参数设置单据主键并以查看状态打开
     *
     */
    @Override
    public void initialize() {
        // 设置参数
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Long entryId = (Long) this.getView().getFormShowParameter().getCustomParam("entryId");
        // A zero id returns before the key and view status are set, and before super.initialize
        // runs.
        if(entryId==0L){
        	return;
        }
        param.setPkId(entryId);
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection dynCols = getModel().getDataEntity().getDynamicObjectCollection("entryentity") ;
        // Starts false, so the column stays hidden for an empty entry collection or when every
        // row's status is blank.
        boolean flag = false;
        for (DynamicObject dyn : dynCols) {
            String status = dyn.getString("status");
            if(!StringUtils.isBlank(status)){
                flag = true;
            }
        }
        this.getView().setVisible(flag,"status");
    }

}
