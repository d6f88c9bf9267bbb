/*
 * List plugin for pct_closeaccountlog. It narrows the list to the core accounting system ids
 * passed in the costAccountIds show parameter and handles the refresh and close toolbar items. A
 * click on a row's checkresult link opens that row's pct_closereport check report. The report id
 * comes from the log row's checktask field, which PctCloseAccountLogService.createLog fills only
 * when it is given a nonzero check task id.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账日志列表插件
 */
public class PctCloseAccountLogListPlugin extends AbstractListPlugin {

    private static final String LOG_ENTITY = "pct_closeaccountlog";
    private static final String REPORT_ENTITY = "pct_closereport";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 从传入参数获取核算体系ID列表
        Object costAccountIdsObj = this.getView().getFormShowParameter().getCustomParam("costAccountIds");
        // The filter is added only for a non-empty List; a missing parameter, a value of another
        // type or an empty list leaves the rows unfiltered by cost account.
        if (costAccountIdsObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Long> costAccountIds = (List<Long>) costAccountIdsObj;
            if (!costAccountIds.isEmpty()) {
                e.getQFilters().add(new QFilter("costaccount", "in", costAccountIds));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Other item keys are left to the handling already done by super.
        switch (key) {
            case "refresh":
                this.reload();
                break;
            case "close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // Only the checkresult column is handled; cancelling the event replaces the default
        // hyperlink action with opening the report.
        if ("checkresult".equals(fieldName)) {
            // 点击详情时，打开检查报告（pct_closereport）
            e.setCancel(true);
            BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            ListSelectedRow currentRow = clickEvent.getCurrentRow();
            Object pkValue = currentRow.getPrimaryKeyValue();
            if (pkValue == null) {
                return;
            }

            // 查询日志记录的checktask字段
            QFilter filter = new QFilter("id", "=", Long.parseLong(pkValue.toString()));
            // The list row supplies only the primary key, so checktask is read back from the log
            // record by id.
            DynamicObject logRecord = QueryServiceHelper.queryOne(LOG_ENTITY, "checktask", new QFilter[]{filter});
            if (logRecord == null) {
                return;
            }

            long checkTaskId = logRecord.getLong("checktask");
            // A value of 0 means no check task is linked to this log, so a tip is shown instead of
            // opening a report.
            if (checkTaskId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该记录无合法性检查报告",
                        "PctCloseAccountLogListPlugin_0", "macc-pct", new Object[0]));
                return;
            }

            // 打开检查报告
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(REPORT_ENTITY);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(checkTaskId);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }
}
