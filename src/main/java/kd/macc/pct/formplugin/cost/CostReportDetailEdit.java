/*
 * Opens one check-result detail record read-only and hides entry columns that no row fills.
 * initialize turns the entryId custom parameter into the bill's primary key before the form loads,
 * and afterBindData then scans the bound entryentity rows to decide which columns to show.
 */
package kd.macc.pct.formplugin.cost;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本结转检查结果明细报告-编辑插件
 */
public class CostReportDetailEdit extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // 设置显示的检查结果明细记录
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Long entryId = (Long) this.getView().getFormShowParameter().getCustomParam("entryId");
        // Without a usable id the show parameter is left as the caller set it, so the form opens
        // with whatever key and status it already had.
        if (entryId == null || entryId == 0) {
            return;
        }
        param.setPkId(entryId);
        param.setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制状态字段和成本中心字段的显示/隐藏
        // 只在有存在数据时显示
        DynamicObjectCollection dynCols = this.getModel().getDataEntity()
                .getDynamicObjectCollection("entryentity");
        boolean hasStatus = false;
        boolean hasCostCenter = false;
        
        // One filled row is enough to show a column; with no rows both flags stay false and all
        // three columns are hidden.
        for (DynamicObject dyn : dynCols) {
            // 检查状态字段是否有存在数据
            String status = dyn.getString("status");
            if (!StringUtils.isBlank(status)) {
                hasStatus = true;
            }
            
            // 检查成本中心字段是否有存在数据
            if (dyn.getDynamicObject("entrycostcenter") != null) {
                hasCostCenter = true;
            }
        }
        
        // 根据有没有存在数据来显示或隐藏字段
        this.getView().setVisible(hasStatus, new String[]{"status"});
        this.getView().setVisible(hasCostCenter, new String[]{"entrycostcenter", "entrycostcentername"});
    }
}
