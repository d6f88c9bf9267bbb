/*
 * Drives the result page shown after a project cost transfer. beforeBindData parses the custparam
 * JSON to show the elapsed time and choose the success or failure panel. It also fills the org,
 * period and cost account fields and caches checkResultId and calcReportId. The three link
 * controls open, in new main tabs, the legality check report, the calculation report or the cost
 * transfer result list.
 */
package kd.macc.pct.formplugin.cost;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * @Description 项目成本结转结束页
 */
public class PctCostTransEndEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PctCostTransEndEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases handled in click.
        this.addClickListeners("checkresult", "calcreport", "costtranresult");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "checkresult":
                openCheckResultList();
                break;
            case "calcreport":
                openReportResult();
                break;
            case "costtranresult":
                openCostTransResultList();
                break;
            default:
                break;
        }
    }

    private void openCheckResultList() {
        String checkResultId = this.getPageCache().get("checkResultId");
        // Reads the id cached by initData, so nothing is found if custparam was empty or too
        // small; the literal text "null" counts as missing as well.
        if (!CadEmptyUtils.isEmpty(checkResultId) && !"null".equals(checkResultId)){
            BillShowParameter lsp = new BillShowParameter();
            lsp.setFormId("pct_costreport");
            JSONObject custparamJs = new JSONObject();
            custparamJs.accumulate("checkResultId",checkResultId);
            lsp.setCustomParam("custparam",custparamJs.toString());
            lsp.setCaption(ResManager.loadKDString("合法性检查报告","PctCostTransEndEditPlugin_1","macc-pct",new Object[0]));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到合法性检查报告数据。","PctCostTransEndEditPlugin_0","macc-pct",new Object[0]));
        }
    }

    private void openCostTransResultList() {
        String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        // Org and cost account stay 0 when custparam is empty, and orgId stays 0 when the JSON
        // lacks it.
        long orgId=0;
        long costAccountId=0;
        if(!CadEmptyUtils.isEmpty(custparam)){
            JSONObject calcParamJs = JSONObject.fromObject(custparam);
            orgId = getOrgId(calcParamJs);
            costAccountId = calcParamJs.optLong("costAccountId",0);
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("pct_costtranresult");
        lsp.setCustomParam("org",orgId);
        lsp.setCustomParam("costaccount",costAccountId);
        lsp.setCustomParam("source","HyperLink");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    private void openReportResult() {
        // Uses the calcrecordid parameter passed by the running page, not the calcReportId cached
        // by initData.
        String custparam = (String) this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("pct_costreport");
        lsp.setCustomParam("calcrecordid",custparam);
        lsp.setCaption(ResManager.loadKDString("计算报告","PctCostTransEndEditPlugin_2","macc-pct",new Object[0]));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    private void initData(IFormView view) {
        String custparam = (String) view.getFormShowParameter().getCustomParam("custparam");
        if(CadEmptyUtils.isEmpty(custparam)){
            return;
        }

        JSONObject calcParamJs = JSONObject.fromObject(custparam);
        // A JSON object with fewer than two keys counts as no result data and leaves the page
        // unfilled.
        if(calcParamJs.size()<2){
            return;
        }

        Label labtime = this.getView().getControl("labtime");
        Label labTimeText = this.getView().getControl("labtimetext");
        Long time = calcParamJs.getLong("time");
        // Elapsed seconds are shown in the largest whole unit, truncated: 45 stays 45 seconds, 125
        // becomes 2 minutes and 7300 becomes 2 hours.
        if (time < 60L) {
            labtime.setText(String.valueOf(time));
            labTimeText.setText(ResManager.loadKDString("秒", "PctCostTransEndEditPlugin_3", "macc-pct", new Object[0]));
        } else if (time < 60L * 60L) {
            labtime.setText(String.valueOf(time / 60L));
            labTimeText.setText(ResManager.loadKDString("分钟", "PctCostTransEndEditPlugin_4", "macc-pct", new Object[0]));
        } else {
            labtime.setText(String.valueOf(time / 3600L));
            labTimeText.setText(ResManager.loadKDString("小时", "PctCostTransEndEditPlugin_5", "macc-pct", new Object[0]));
        }

        // 是否计算都成功
        int checkFailCount = calcParamJs.getInt("checkFailCount");
        String calcStatus = calcParamJs.optString("calcStatus", "");
        // Success needs zero failed checks and a calcStatus of 4 or 5; an absent calcStatus
        // defaults to empty and so counts as failure.
        boolean calcSuccess = checkFailCount == 0 && ("4".equals(calcStatus) || "5".equals(calcStatus));
        if (calcSuccess) {
            this.getView().setVisible(false, "panelfail");
            this.getView().setVisible(true, "panelsuccess");
        } else {
            this.getView().setVisible(true, "panelfail");
            this.getView().setVisible(false, "panelsuccess");
            Label labfail = this.getView().getControl("labfail");
            // The failure text points to the check report when any check failed; otherwise it
            // points to the calculation report.
            if (checkFailCount > 0) {
                labfail.setText(ResManager.loadKDString("合法性检查不通过，请查看合法性检查报告。","PctCostTransEndEditPlugin_6","macc-pct",new Object[0]));
            } else {
                labfail.setText(ResManager.loadKDString("计算失败，请查看计算报告。","PctCostTransEndEditPlugin_7","macc-pct",new Object[0]));
            }
        }
        Long orgId = getOrgId(calcParamJs);
        this.getModel().setValue("org",orgId);
        this.getModel().setValue("period",calcParamJs.getLong("periodId"));
        this.getModel().setValue("costaccount",calcParamJs.getLong("costAccountId"));
        // Cached for openCheckResultList, which reads it back when the link is clicked.
        this.getPageCache().put("checkResultId",calcParamJs.getString("checkResultId"));
        this.getPageCache().put("calcReportId",calcParamJs.getString("calcReportId"));
    }

    /**
     * Returns 0 when orgId is absent or not numeric; the exception is logged and not rethrown.
     */
    private Long getOrgId(JSONObject calcParamJs){
        Long orgId=0L;
        try {
            orgId = calcParamJs.getLong("orgId");
        } catch (Exception ex){
            logger.error("获取orgId为空",ex);
        }
        return orgId;
    }
}
