/*
 * Shows a cost transfer report read-only, detects a calculation whose server instance is no longer
 * alive, and routes hyperlink clicks on its entry rows to related forms. initialize picks the
 * report key from the custparam JSON or the calcrecordid parameter. beforeBindData checks the
 * recorded instance and, when it is gone, marks the report and can free the cost transfer mutex.
 * hyperLinkClick opens a nested check report, a detail report or the collection quantity check
 * report, depending on the row and on which records exist.
 */
package kd.macc.pct.formplugin.cost;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 成本结转报告-编辑插件
 */
public class CostReportEdit extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(CostReportEdit.class);

    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        // A non-empty custparam takes precedence over calcrecordid; a custparam without a usable
        // checkResultId leaves the key unset rather than falling back to calcrecordid.
        if (!CadEmptyUtils.isEmpty(custparam)) {
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            // A JSON null is held as a JSONNull object, not Java null, so both checks are needed
            // before the id is read as a long.
            if (custparamJs.containsKey("checkResultId") && (!(custparamJs.get("checkResultId") instanceof JSONNull)) && custparamJs.get("checkResultId") != null) {
                param.setPkId(custparamJs.getLong("checkResultId"));
            }
        } else {
            Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
            if (calcRecordId != null) {
                param.setPkId(calcRecordId);
            }
        }

        // The status is forced to view in every branch, and super.initialize runs only after the
        // parameter has been adjusted.
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String type = this.getModel().getDataEntity().getString("type");
        String instanceid = this.getModel().getDataEntity().getString("instanceid");
        // Only types "2" and "0" with a recorded instance id are checked; other report types never
        // run the alive test or show the restart message.
        if (("2".equals(type) || "0".equals(type)) && !StringUtils.isEmpty(instanceid)) {
            boolean isAlive = InstanceAliveHelper.isAlive(instanceid);
            if (!isAlive ) {
                // The background parameter defaults to "true"; any other value skips the status
                // update and mutex release, but the message below is still shown.
                String serverIsAliveTest = CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true");
                if ("true".equals(serverIsAliveTest)) {
                    DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                    if (costaccount != null) {
                        // The saved type becomes "9" and the view is refreshed, so the next bind
                        // no longer matches type "2" or "0" and skips this check.
                        this.updateReportStatus();
                        DynamicObject reportPeriod = this.getModel().getDataEntity().getDynamicObject("period");
                        long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(costaccount.getLong("id")));
                        // The mutex is released only when the report belongs to the cost account's
                        // current period; a zero current period or a report for another period
                        // leaves the lock in place.
                        if (currentPeriodId != 0L && reportPeriod != null && currentPeriodId == reportPeriod.getLong("id")) {
                            PctMutexHelper.releaseMutex(PctMutexEnum.COST_TRANSFER, costaccount.getLong("id"));
                        }
                    }
                }

                this.getView().showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。", "CostReportEdit_0", "macc-pct", new Object[0]));
            }
        }
    
    }

    private void updateReportStatus() {
        Long costReportId = this.getModel().getDataEntity().getLong("id");
        if (costReportId != null && !CadEmptyUtils.isEmpty(costReportId.toString())) {
            // Only id and type are loaded, which is enough to set and save the new type value.
            DynamicObject costReport = BusinessDataServiceHelper.loadSingle(costReportId, "pct_costreport", "id,type");
            if (costReport != null) {
                costReport.set("type", "9");
                SaveServiceHelper.save(new DynamicObject[]{costReport});
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin must be registered on the entry grid, or hyperLinkClick is never called.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 获取业务类型字段值
        String billType = (String)this.getModel().getValue("billtype");
        
        // 第2行且业务类型为2时，打开对应的合法性检查报告
        if (event.getRowIndex() == 1 && "2".equals(billType)) {
            // On a type "2" report the second row (index 1) carries a JSON param holding
            // checkResultId; a failure reading it is only logged and leaves param null.
            String param = null;
            try {
                param = String.valueOf(this.getModel().getValue("param", event.getRowIndex()));
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }

            // String.valueOf turns a null cell into the text "null", which is why that literal is
            // excluded along with empty text.
            if (!CadEmptyUtils.isEmpty(param) && !"null".equals(param)) {
                JSONObject checkDescJs = JSONObject.fromObject(param);
                Object checkResultId = checkDescJs.get("checkResultId");
                // The nested report opens only when checkResultId is present and names an existing
                // pct_costreport; either way the click ends at the return below, so this row never
                // reaches the detail lookup.
                if (!(checkResultId instanceof JSONNull) && checkResultId != null && QueryServiceHelper.exists("pct_costreport", checkResultId)) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId("pct_costreport");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The whole param JSON is passed as custparam, which this same plugin's
                    // initialize reads in the opened form to set its key from checkResultId.
                    formShowParameter.setCustomParam("custparam", param);
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCaption(ResManager.loadKDString("项目成本结转合法性检查报告", "CostReportEdit_1", "macc-pct", new Object[0]));
                    this.getView().showForm(formShowParameter);
                }
            }
            return;
        }
        
        // Any other row is first looked up as a pct_costreportdetail record, using the entry row's
        // primary key.
        Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getPkValue();
        if (QueryServiceHelper.exists("pct_costreportdetail", entryId)) {
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pct_costreportdetail");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The detail plugin reads entryId and switches to view mode for that record, even
            // though ADDNEW is set here.
            formShowParameter.setCustomParam("entryId", entryId);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            
            // 根据业务类型设置窗口标题
            if ("2".equals(billType)) {
                formShowParameter.setCaption(ResManager.loadKDString("项目成本结转检查结果明细报告", "CostReportEdit_2", "macc-pct", new Object[0]));
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("项目成本结转合法性检查结果明细报告", "CostReportEdit_3", "macc-pct", new Object[0]));
            }
            
            this.getView().showForm(formShowParameter);
            return;
        }

        // 跳转到归集量校验界面
        handleCollectNumCheckJump(event.getRowIndex());
    }

    /**
     * Reached only when the row has no detail record: the row's item text selects a target bill,
     * and the report opens filtered by this report's organization, cost account and period dates.
     */
    private void handleCollectNumCheckJump(int rowIndex) {
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Organization and period are required; a missing cost account is sent as 0.
        if (accountOrg == null || period == null) {
            return;
        }
        String taskName = String.valueOf(this.getModel().getValue("item", rowIndex));
        // A row whose item text matches neither mapped message does nothing on click.
        String targetBill = COLLECT_NUM_CHECK_TARGET_MAP.get(taskName);
        if (targetBill == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("org", accountOrg.getLong("id"));
        map.put("costaccount", costaccount != null ? costaccount.getLong("id") : 0L);
        map.put("startdate", period.getDate("begindate"));
        map.put("enddate", period.getDate("enddate"));
        map.put("multargetbill", targetBill);
        map.put("entryIdSearchType", "1");

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        showParameter.setFormId("cad_collectnumcheck");
        showParameter.setCustomParams(map);
        showParameter.setQueryParam(queryParam);
        // The show parameter is marked as already permitted, so the report opens without its own
        // permission check.
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Keys are the localized item texts as loaded when the class initializes; a row's item must
     * equal one of them exactly to map to PCT_MATALLOC or PCT_RESOURCE.
     */
    private static final Map<String, String> COLLECT_NUM_CHECK_TARGET_MAP = new LinkedHashMap<>(16);
    static {
        COLLECT_NUM_CHECK_TARGET_MAP.put(ResManager.loadKDString("材料耗用归集与源单存在差异", "CostReportEdit_4", "macc-pct", new Object[0]), "PCT_MATALLOC");
        COLLECT_NUM_CHECK_TARGET_MAP.put(ResManager.loadKDString("资源耗用量归集单与源单存在差异", "CostReportEdit_5", "macc-pct", new Object[0]), "PCT_RESOURCE");
    }
}
