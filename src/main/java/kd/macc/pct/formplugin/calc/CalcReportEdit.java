/*
 * Drives the calculation check-result report form. It opens read-only, taking its key from a JSON
 * "custparam" or a "calcrecordid" parameter. Before binding, it shows the calculation scheme for
 * bill type "2" when a background parameter is "1". It also checks whether the instance that ran
 * the calculation is still alive; if not, it saves type "9", may release the calculation mutex,
 * and warns the user. Hyperlink clicks on entry rows open a nested report, a row detail bill, or a
 * collect-number check report scoped by cost-object entry ids from getEntryId.
 */
package kd.macc.pct.formplugin.calc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.orm.query.QFilter;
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 功能：
 * <p>检查结果报告</p>
 */
public class CalcReportEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Written to only by getEntryId, when resolving the cost-object range fails.
     */
    private final static Log logger = LogFactory.getLog(CalcReportEdit.class);

    /**
     * 表单初始化, 按自定义参数设置单据主键并以查看状态打开
     */
    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();

        // hyperLinkClick fills "custparam" with a row's param JSON when it opens a nested report,
        // so that path lands here.
        String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        if (!CadEmptyUtils.isEmpty(custparam)) {
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            // Rejects a missing key, a JSON null, blank text and the literal text "null", so
            // Long.valueOf only receives a real value.
            if (custparamJs.containsKey("checkResultId") && custparamJs.get("checkResultId") != null
                    && !StringUtils.isBlank(custparamJs.getString("checkResultId"))
                    && !"null".equalsIgnoreCase(custparamJs.getString("checkResultId"))) {
                param.setPkId(Long.valueOf(custparamJs.getString("checkResultId")));
            }
        } else {
            // Used only when no custparam was passed.
            Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
            if (calcRecordId != null) {
                param.setPkId(calcRecordId);
            }
        }
        // View status is set even when neither parameter supplied a key.
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 是否展示计算方案。
        String billType = (String)getModel().getValue("billtype");
        // The parameter defaults to "0", so the scheme stays hidden unless it is set to "1" and
        // the bill type is "2".
        String showCalScheme = CadBgParamUtils.getCadBgParamForString("showCalScheme", "0");
        getView().setVisible("1".equals(showCalScheme) && "2".equals(billType), "calscheme");

        // 计算过程中容器重启的检查
        String type = getModel().getDataEntity().getString("type");
        String instanceid = getModel().getDataEntity().getString("instanceid");
        // Only reports of type "2" or "0" with a recorded instance id are checked for a restarted
        // instance.
        if(("2".equals(type) || "0".equals(type)) && !StringUtils.isEmpty(instanceid)){

            boolean isAlive = InstanceAliveHelper.isAlive(instanceid);
            if(!isAlive){
                // This parameter defaults to "true". When it is anything else, the report and
                // mutex are left alone, but the restart message below is still shown.
                if("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest","true"))){
                    DynamicObject costaccount = getModel().getDataEntity().getDynamicObject( "costaccount");
                    if(costaccount != null){
                        updateReportStatus();
                        DynamicObject reportPeriod = getModel().getDataEntity().getDynamicObject( "period");
                        DynamicObject period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        // The mutex is released only for the current period. For example, a report
                        // on period id 100 releases it while the current period is 100, but not
                        // once the current period is 101.
                        if(period != null && reportPeriod != null && period.getLong("id") == reportPeriod.getLong("id")){
                            PctMutexHelper.releaseMutex(PctMutexEnum.CALC_CALCULATE, costaccount.getLong("id"));
                        }
                    }
                }
                this.getView().showMessage(
                        ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。",
                                "CalcReportEdit_0", "macc-pct")
                );
            }
        }
    }

    /**
     * 更新检查结果单的状态为重启。
     */
    private void updateReportStatus(){
        // Only id and type are loaded from pct_calcreport. Type is set to "9" and saved, then the
        // view is refreshed so the form shows the saved value.
        Long calcReportId = getModel().getDataEntity().getLong("id");
        // Guards against a new or unsaved report, which has no id worth loading.
        if(calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())){
            DynamicObject calcReport =  BusinessDataServiceHelper.loadSingle(calcReportId, "pct_calcreport", "id,type");
            if(calcReport != null){
                calcReport.set("type", "9");
                SaveServiceHelper.save(new DynamicObject[]{calcReport});
                // After the save, type is "9", so later binds of this report fail the type check
                // in beforeBindData and the update and release are not repeated.
                getView().invokeOperation("refresh");

            }

        }


    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every hyperlink cell in "entryentity" is routed to hyperLinkClick below.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        String billType = (String)getModel().getValue("billtype");
        // 定位到第一行的情况
        if (event.getRowIndex() == 0 && "2".equals(billType)) {
            String param = String.valueOf(getModel().getValue("param", event.getRowIndex()));
            if (CadEmptyUtils.isEmpty(param)) {
                return;
            }
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            // Stops when the referenced report no longer exists, rather than opening an empty
            // form.
            if (!QueryServiceHelper.exists("pct_calcreport", checkResultId)) {
                return;
            }
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pct_calcreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam", param);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(
                    ResManager.loadKDString("项目费用结转合法性检查报告",
                            "CalcReportEdit_4", "macc-pct"));
            this.getView().showForm(formShowParameter);
        }
        // The entry row's primary key also serves as the pct_calcreportdetail id, which
        // CalcReportDetailEdit reads from "entryId".
        Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getPkValue();

        if (QueryServiceHelper.exists("pct_calcreportdetail", entryId)) {

            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pct_calcreportdetail");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("entryId", entryId);
            // CalcReportDetailEdit switches this to view status whenever entryId is non-zero.
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            if ("2".equals(billType)) {
                formShowParameter.setCaption(
                        ResManager.loadKDString("项目费用结转检查结果明细报告",
                                "CalcReportEdit_5", "macc-pct"));
            } else {
                formShowParameter.setCaption(
                        ResManager.loadKDString("项目费用结转合法性检查结果明细报告",
                                "CalcReportEdit_6", "macc-pct"));
            }
            this.getView().showForm(formShowParameter);
        } else {
            // Rows without a detail record fall through to the collect-number check report.
            handleCollectNumCheckJump(event.getRowIndex());
        }
    }

    /**
     * Builds the custom parameters for the cad_collectnumcheck report and opens it in a new tab.
     * It does nothing if org or period is empty, or if the row's item text has no mapped target
     * bill.
     */
    private void handleCollectNumCheckJump(int rowIndex) {
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (null == accountOrg || null == period) {
            return;
        }

        // The item text is compared with localized strings, so a match relies on the row having
        // been written in the same language resources as the map keys.
        String taskName = String.valueOf(this.getModel().getValue("item", rowIndex));
        String targetBill = COLLECT_NUM_CHECK_TARGET_MAP.get(taskName);
        if (targetBill == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        // 核算组织
        map.put("org", accountOrg.getLong("id"));
        // 成本核算账簿
        map.put("costaccount", null != costaccount ? costaccount.getLong("id") : 0L);
        // 成本核算期间的开始、结束日期
        map.put("startdate", period.getDate("begindate"));
        map.put("enddate", period.getDate("enddate"));

        map.put("multargetbill", targetBill);

        // 按核算对象范围获取的分录Id
        map.put("entryIds", getEntryId(accountOrg.getLong("id"), true));
        // 范围类型
        map.put("entryIdSearchType", "1");

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        showParameter.setFormId("cad_collectnumcheck");
        showParameter.setCustomParams(map);
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps a localized check-item name to its target bill code. It is filled in the static block
     * below when the class loads, so it is complete before any handler reads it.
     */
    private static final Map<String, String> COLLECT_NUM_CHECK_TARGET_MAP = new LinkedHashMap<>(16);

    static {
        COLLECT_NUM_CHECK_TARGET_MAP.put(
                ResManager.loadKDString("物料费用归集与源单存在差异",
                        "CalcReportEdit_7", "macc-pct"), "PCT_MATALLOC");
        COLLECT_NUM_CHECK_TARGET_MAP.put(
                ResManager.loadKDString("资源耗用量归集单与源单存在差异",
                        "CalcReportEdit_8", "macc-pct"), "PCT_RESOURCE");
    }

    /**
     * Reads the "checkCostObjectRange" id array from the JSON in "nextpagepara_tag" and collects
     * each cost object's probill. For cost objects that have a product group, it also adds the
     * probills of same-org cost objects whose main object is one of them and whose producttype is
     * not "C". For example, with range [11,12], where 11 has probill 500 and 12 has probill 501
     * and a group, the result is {500,501} plus the probills of objects whose mainproobj is 12.
     */
    private Set<Long> getEntryId(Long org, boolean isGetJoinSide) {
        Object nextpageparaTag = this.getModel().getValue("nextpagepara_tag");
        if (nextpageparaTag != null) {
            try {
                List<Long> costobjectIds = new ArrayList<>(10);
                JSONObject jsonObject = JSONObject.fromObject(nextpageparaTag);
                if (jsonObject.containsKey("checkCostObjectRange")) {
                    JSONArray arr = jsonObject.getJSONArray("checkCostObjectRange");
                    for (int i = 0; i < arr.size(); i++) {
                        // Each element goes through String.valueOf and Long.parseLong, so a
                        // non-numeric element throws and ends in the catch below.
                        costobjectIds.add(Long.parseLong(String.valueOf(arr.get(i))));
                    }
                }
                // Returns null rather than an empty set to mean that no range applies.
                if (costobjectIds.isEmpty()) {
                    return null;
                }
                Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
                // 取核算对象的probill；带产品组的核算对象作为主对象，
                // 需要时再取本组织下以其为主产品对象、生产类型不为C的核算对象的probill
                QFilter filter = new QFilter("id", "in", costobjectIds);
                DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject",
                        "probill,productgroup,id", filter.toArray(), null);
                Set<Long> mainObjects = Sets.newHashSet();
                for (Row costObject : costObjects) {
                    Long proBill = costObject.getLong("probill");
                    if (!CadEmptyUtils.isEmpty(proBill)) {
                        entryIds.add(proBill);
                    }
                    Long productgroup = costObject.getLong("productgroup");
                    if (!CadEmptyUtils.isEmpty(productgroup)) {
                        mainObjects.add(costObject.getLong("id"));
                    }
                }
                // The second query runs only when product-group objects were found and the caller
                // asked for the join side.
                if (!mainObjects.isEmpty() && isGetJoinSide) {
                    filter = new QFilter("org", "=", org);
                    filter.and("producttype", "!=", "C");
                    filter.and("mainproobj", "in", mainObjects);
                    DataSet costobjectDs = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj",
                            "cad_costobject", "probill", filter.toArray(), null);
                    for (Row costObject : costobjectDs) {
                        Long proBill = costObject.getLong("probill");
                        if (!CadEmptyUtils.isEmpty(proBill)) {
                            entryIds.add(proBill);
                        }
                    }
                }
                return entryIds;
            } catch (Exception ex) {
                logger.error("获取范围数据报错", ex);
                return null;
            }
        }
        return null;
    }
}
