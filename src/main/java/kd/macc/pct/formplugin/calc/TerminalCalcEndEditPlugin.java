/*
 * Fills an end-of-calculation summary form from a JSON custparam show parameter and opens
 * pct_calcreport from its buttons. beforeBindData runs initData, which formats the elapsed time,
 * picks the success or failure panel, sets org, period, cost account and optionally calc scheme on
 * the model, and caches checkResultId in the page cache. The checkresult button reads that cached
 * id, while the calcreport button forwards this form's calcrecordid parameter; these keys match
 * those set by nextpage in TaskRunningFormPlugin.
 */
package kd.macc.pct.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

public class TerminalCalcEndEditPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(TerminalCalcEndEditPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Four buttons get listeners but click acts only on checkresult and calcreport; the other
		// two fall through to the default case.
		addClickListeners(new String[]{"checkresult", "calcreport", "btncalcbill", "btncalcdetcomp"});
	}

	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initData(this.getView());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch(key) {
			case "checkresult":
				openCheckResultList();
				break;
			case "calcreport":
				openReportResult("calcReportId");
				break;
			case "btnfeetransbill":
			default:
				break;
		}
	}

	/**
	 * Opens nothing when initData cached no checkResultId, as when custparam was empty or held
	 * fewer than two keys.
	 */
	private void openCheckResultList() {
		BillShowParameter lsp = new BillShowParameter();
		lsp.setFormId("pct_calcreport");
		JSONObject custparamJs = new JSONObject();
		String checkResultId = this.getPageCache().get("checkResultId");
		if (CadEmptyUtils.isEmpty(checkResultId)) {
			return;
		}
		custparamJs.accumulate("checkResultId", checkResultId);
		lsp.setCustomParam("custparam", custparamJs.toString());
		lsp.setCaption(ResManager.loadKDString("\u5408\u6cd5\u6027\u68c0\u67e5\u62a5\u544a","TerminalCalcEndEditPlugin_0", "macc-pct", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}

	private void openReportResult(String key) {
		String custparam = (String)this.getView().getFormShowParameter().getCustomParam("calcrecordid");
		BillShowParameter lsp = new BillShowParameter();
		lsp.setFormId("pct_calcreport");
		lsp.setCustomParam("calcrecordid", custparam);
		lsp.setCaption(ResManager.loadKDString("\u9879\u76ee\u8d39\u7528\u7ed3\u8f6c\u62a5\u544a","TerminalCalcEndEditPlugin_1", "macc-pct", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}

	/**
	 * With an empty custparam or fewer than two keys the form keeps its defaults. time,
	 * checkFailCount, successCcCount, periodId, costAccountId and checkResultId use json-lib
	 * getters that throw on a missing key; only orgId and calSchemeId may be absent.
	 */
	private void initData(IFormView view) {
		String custparam = (String)view.getFormShowParameter().getCustomParam("custparam");
		if (CadEmptyUtils.isEmpty(custparam)) {
	        return;
        }
		JSONObject calcParamJs = JSONObject.fromObject(custparam);
		if (calcParamJs.size() < 2) {
			return;
		}
		Label labtime = this.getView().getControl("labtime");
		Label labTimeText = this.getView().getControl("labtimetext");
		// time is scaled by integer division: 45 stays 45, 125 becomes 125/60 = 2 and 7300 becomes
		// 7300/3600 = 2, each with its own unit label.
		Long time = calcParamJs.getLong("time");
		if (time < 60L) {
			labtime.setText(String.valueOf(time));
			labTimeText.setText(ResManager.loadKDString("\u79d2","TerminalCalcEndEditPlugin_2", "macc-pct", new Object[0]));
		} else if (time < 3600L) {
			labtime.setText(String.valueOf(time.longValue()/ 60L));
			labTimeText.setText(ResManager.loadKDString("\u5206\u949f","TerminalCalcEndEditPlugin_3", "macc-pct", new Object[0]));
		} else {
			labtime.setText(String.valueOf(time.longValue() / 3600L));
			labTimeText.setText(ResManager.loadKDString("\u5c0f\u65f6","TerminalCalcEndEditPlugin_4", "macc-pct", new Object[0]));
		}
		int checkFailCount = calcParamJs.getInt("checkFailCount");
		int successCcCount = calcParamJs.getInt("successCcCount");
		// The success panel needs zero check failures and at least one success; zero of both shows
		// the failure panel, with the message chosen by whether checkFailCount is positive.
		if (checkFailCount == 0 && successCcCount > 0) {
			this.getView().setVisible(false, new String[]{"panelfail"});
			this.getView().setVisible(true, new String[]{"panelsuccess"});
		} else {
			this.getView().setVisible(true, new String[]{"panelfail"});
			this.getView().setVisible(false, new String[]{"panelsuccess"});
			Label labfail = this.getView().getControl("labfail");
			if(checkFailCount > 0) {
				labfail.setText(ResManager.loadKDString("\u5408\u6cd5\u6027\u68c0\u67e5\u4e0d\u901a\u8fc7\uff0c\u8bf7\u67e5\u770b\u5408\u6cd5\u6027\u68c0\u67e5\u62a5\u544a\u3002","TerminalCalcEndEditPlugin_5", "macc-pct", new Object[0]));
			}else {
			    labfail.setText(ResManager.loadKDString("\u8ba1\u7b97\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u8ba1\u7b97\u62a5\u544a\u3002","TerminalCalcEndEditPlugin_6", "macc-pct", new Object[0]));
			}
		}
		Long orgId = getOrgId(calcParamJs);
		this.getModel().setValue("org", orgId);
		this.getModel().setValue("period", calcParamJs.getLong("periodId"));
		this.getModel().setValue("costaccount", calcParamJs.getLong("costAccountId"));
		if (calcParamJs.containsKey("calSchemeId")) {
			this.getModel().setValue("calscheme", calcParamJs.getLong("calSchemeId"));
		}
		this.getPageCache().put("checkResultId", calcParamJs.getString("checkResultId"));

	}

	/**
	 * Returns 0 when orgId is missing or not a number, logging the error instead of failing the
	 * form load.
	 */
	private Long getOrgId(JSONObject calcParamJs) {
		Long orgId = 0L;	
		try {
			orgId = calcParamJs.getLong("orgId");
		} catch (Exception ex) {
			logger.error("\u83b7\u53d6orgId\u4e3a\u7a7a");
		}
		return orgId;
	}
}
