/*
 * Drives the query form of a report on costs allocated into cost centers. F7 pickers are
 * registered in registerListener and narrowed in beforeF7Select, so each picker's list depends on
 * the fields chosen above it: accounting org, then cost account, then periods, cost centers,
 * profit centers and elements. Field changes cascade through propertyChanged: a new accounting org
 * resets every dependent field and picks a default cost account, and that account then fills the
 * currency and the current period. verifyQuery checks the required fields and stores a
 * CostCenterInAllocRptParam in the query's custom parameters. The column and row hooks then hide
 * columns, stamp the currency on each row and optionally merge repeated values.
 */
package kd.macc.pct.report.alloc.costcenterinalloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

/**
 * 成本中心入分摊报表插件
 */
public class CostCenterInAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Column keys hidden by afterCreateColumn unless the dividedetail checkbox is ticked.
     */
    private static final String[] DIVIDE_DETAIL_FIELDS = new String[]{"projectnumber", "wbs"};
    private static final Log log = LogFactory.getLog(CostCenterInAllocRptPlugin.class);

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Drops the page-cache entry under this key before every query, so nothing an earlier
        // query stored there carries over into the new result.
        getView().getPageCache().remove("clearFileNameValue");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each picker gets this plugin as its listener, so all of them arrive in beforeF7Select.
        // felement is registered too but has no case there, so its list opens without an added
        // filter.
        BasedataEdit accountOrgBase = this.getControl("accountorg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("mulcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit felement = this.getControl("felement");
        felement.addBeforeF7SelectListener(this);
        BasedataEdit fsubelement = this.getControl("fsubelement");
        fsubelement.addBeforeF7SelectListener(this);
        MulBasedataEdit profitcenter = this.getControl("mulprofitcenter");
        profitcenter.addBeforeF7SelectListener(this);

        BasedataEdit beginperiod = this.getControl("beginperiod");
        beginperiod.addBeforeF7SelectListener(this);
        BasedataEdit endperiod = this.getControl("endperiod");
        endperiod.addBeforeF7SelectListener(this);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatch is by property name. beginperiod and endperiod share one filter, and any name
        // without a case leaves the list unfiltered.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "accountorg":
                filterAccountOrg(evt);
                break;
            case "costaccount":
                filterCostAccount(evt);
                break;
            case "mulcostcenter":
                filterCostCenter(evt);
                break;
            case "fsubelement":
                filterSubelement(evt);
                break;
            case "mulprofitcenter":
                filterProfitCenter(evt);
                break;
            case "beginperiod":
            case "endperiod":
                filterPeriod(evt);
                break;
            default:
        }
    }

    private void filterAccountOrg(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        // The list is limited to accounting orgs the user has permission on for this report form
        // and app. An empty id list then shows no rows.
        List<Long> hasPermIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        filterParameter.getQFilters().add(new QFilter("id", "in", hasPermIds));

    }

    private void filterCostAccount(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // A cost account can only be picked once an accounting org is set. Otherwise the picker is
        // cancelled with a tip.
        if (accountorg == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "CostCenterInAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        // 成本账簿启用的
        filterParameter.getQFilters().add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null,
                getView().getFormShowParameter().getAppId()));

    }

    private void filterCostCenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Only the accounting org is required here. The cost account is optional and only decides
        // which of the two cost-center filters is used.
        if (accountorg == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "CostCenterInAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        Long orgId = accountorg.getLong("id");
        // When the chosen account is a group account according to GroupCostHelper, the group
        // cost-center filter is used. With no account, or a non-group one, the org's ordinary
        // cost-center filter applies.
        if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
            //集团账簿使用集团成本中心过滤
            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgId, costAccount.getLong("id"),
                    getView().getFormShowParameter().getAppId(), getBillEntityId());
            filterParameter.getQFilters().add(grpFilter);
        } else {
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(orgId, null,
                    this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            filterParameter.getQFilters().add(costCenterIdFilter);
        }
    }

    private void filterSubelement(BeforeF7SelectEvent evt) {//成本子元素
        DynamicObjectCollection element = (DynamicObjectCollection) this.getModel().getValue("felement");
        // The sub-element list is narrowed only when cost elements are chosen. Their ids are
        // mapped through cad_elementdetail to the sub-elements recorded under them. With no
        // element chosen, every sub-element is offered.
        if (element != null && !element.isEmpty()) {
            Set<Object> collect = element.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter elementQf = new QFilter("element", "in", collect);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            DynamicObjectCollection subelements = QueryServiceHelper.query("cad_elementdetail", "subelement",
                    new QFilter[]{elementQf});
            Set<Object> collect1 = subelements.stream().map(o -> o.getLong("subelement")).collect(Collectors.toSet());
            filterParameter.getQFilters().add(new QFilter("id", "in", collect1));
        }
    }

    private void filterProfitCenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        if (accountorg == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "CostCenterInAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //按核算组织及利润中心组过滤利润中心
        DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("mulprofitcentergroup");
        // A null group set is passed when no profit-center group is chosen, so ProfitCenterHelper
        // receives null rather than an empty set for the org.
        List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(accountorg.getLong("id")),
                profitCenterGroup != null && !profitCenterGroup.isEmpty() ? profitCenterGroup.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()) : null);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        filterParameter.getQFilters().add(new QFilter("id", "in", ids));

    }

    private void filterPeriod(BeforeF7SelectEvent evt) {
        // Both the accounting org and the cost account must be set, because the allowed range of
        // periods comes from the cost account.
        DynamicObject accountOrg = getModel().getDataEntity().getDynamicObject("accountorg");
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterInAllocRptPlugin_2", "macc-pct", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostCenterInAllocRptPlugin_3", "macc-pct", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        // 获取开始期间
        long startPeriod = PeriodHelper.getProjectCostAccountStartPeriod(Long.parseLong(String.valueOf(costAccount.getPkValue())));
        // 获取当前期间
        long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.parseLong(String.valueOf(costAccount.getPkValue())));
        // 期间类型
        long type = PeriodHelper.getPeriodTypeByProjectPeriodId(startPeriod);
        QFilter periodFilter = new QFilter("periodtype", QCP.equals, type);
        filterParameter.getQFilters().add(periodFilter);
        // The list is bounded by id from the start period to the current period, inclusive, and
        // adjustment periods are excluded. With start id 100 and current id 112, only
        // non-adjustment periods of that type with ids 100 to 112 remain.
        filterParameter.getQFilters().add(new QFilter("id", QCP.large_equals, startPeriod));
        filterParameter.getQFilters().add(new QFilter("id", QCP.less_equals, currentPeriod));
        filterParameter.getQFilters().add(new QFilter("isadjustperiod", QCP.equals, false));
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // 核算组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        // On first bind with no org, the login org is tried as the default.
        Long accountorg = org == null ? null : (Long) org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            // 判断是否有核算组织权限
            if (!this.getHasPermAccountOrg(accountorg)) {
                return;
            }
            // The org is written to the field only if it passes the function check with code "10".
            // changeAccountOrg still runs either way, so dependent fields are reset and a cost
            // account may be looked up for that org.
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }
            this.changeAccountOrg(accountorg);
        } else {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
            // With an org already bound, defaults are derived only when no cost account is set, so
            // an existing selection is kept.
            if (costaccount == null) {
                this.changeAccountOrg(accountorg);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so a single-row change is assumed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "costaccount":
                // A cleared cost account arrives as null here and is turned into id 0 by the
                // DynamicObject overload before currency and period are reset.
                changeCostAccount((DynamicObject) newValue);
                break;
            case "accountorg":
                Long accountorgId = (newValue == null) ? null : (Long) ((DynamicObject) newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
                break;
            case "beginperiod":
                DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
                DynamicObject beginperiod = (DynamicObject) newValue;
                // Period changes go through changePeriod. If the range is inverted or any date is
                // missing, endperiod is reset to beginperiod.
                this.changePeriod(beginperiod, endperiod);
                break;
            case "endperiod":
                DynamicObject beginperiodlate = (DynamicObject) this.getModel().getValue("beginperiod");
                DynamicObject endperiodlate = (DynamicObject) newValue;
                this.changePeriod(beginperiodlate, endperiodlate);
                break;
            case "fsubelement":
                if (newValue != null && !CollectionUtils.isEmpty((DynamicObjectCollection) newValue)) {
                    DynamicObjectCollection felement = (DynamicObjectCollection) this.getModel().getValue("felement");
                    // Elements are back-filled from the chosen sub-elements only when no element
                    // is chosen yet. An element choice made by the user is never overwritten.
                    if (CollectionUtils.isEmpty(felement)) {
                        // 成本元素为空时，根据选择的成本子元素带出成本元素
                        Object obj = newValue;
                        DynamicObjectCollection dycOrgs = (DynamicObjectCollection) obj;
                        List<Object> collect = dycOrgs.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
                        QFilter hasPermQf = new QFilter("subelement", "in", collect);
                        DynamicObjectCollection elementAndSubelements = QueryServiceHelper.query("cad_elementdetail", "element",
                                new QFilter[]{hasPermQf});
                        List<Object> collect1 = elementAndSubelements.stream().map(o -> o.getLong("element")).collect(Collectors.toList());
                        // beginInit/endInit keeps this write from running the felement case below,
                        // which would clear the sub-elements that were just chosen.
                        getModel().beginInit();
                        try {
                            this.getModel().setValue("felement", collect1.toArray());//抑制felement值变化监听，会清空fsubelement
                        } finally {
                            getModel().endInit();
                        }
                        this.getView().updateView("felement");
                    }
                }

                break;
            case "felement":
                // Any change of elements clears the sub-elements, because they may no longer
                // belong to the chosen elements. The write is wrapped in init so it does not
                // re-enter the fsubelement case.
                getModel().beginInit();
                try {
                    this.getModel().setValue("fsubelement", null);//抑制fsubelement值变化监听
                } finally {
                    getModel().endInit();
                }
                this.getView().updateView("fsubelement");
                break;
            case "mulprofitcentergroup":
                // Changing the profit-center group clears the chosen profit centers, since they
                // were picked under the old group filter. The case then falls through to default.
                getModel().setValue("mulprofitcenter", null);
            default:
                break;
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        super.verifyQuery(queryParam);
        // 核算组织为空
        if (checkFieldIsNull("accountorg", ResManager.loadKDString("请输入核算组织。", "CostCenterInAllocRptPlugin_9", "macc-pct", new Object[0]))) {
            return false;
        }

        // 成本账簿为空
        if (checkFieldIsNull("costaccount", ResManager.loadKDString("请填写“成本账簿”。", "CostCenterInAllocRptPlugin_10", "macc-pct", new Object[0]))) {
            return false;
        }
        // 开始期间为空
        if (checkFieldIsNull("beginperiod", ResManager.loadKDString("请输入开始期间。", "CostCenterInAllocRptPlugin_11", "macc-pct", new Object[0]))) {
            return false;
        }
        // 结束期间为空
        if (checkFieldIsNull("endperiod", ResManager.loadKDString("请输入结束期间。", "CostCenterInAllocRptPlugin_12", "macc-pct", new Object[0]))) {
            return false;
        }

        // 查询时无币种，提示检查成本账簿是否关联币种
        if (this.getModel().getValue("currency") == null) {
            getView().showTipNotification(ResManager.loadKDString("“币种”为空，请检查成本账簿是否关联币种。", "CostCenterInAllocRptPlugin_8", "macc-pct", new Object[0]));
            return false;
        }
        // 校验期间
        DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        // changePeriod both validates the range and, on failure, resets endperiod to beginperiod.
        // The query is refused and the user sees the corrected end period.
        if (!changePeriod(beginperiod, endperiod)) {
            return false;
        }
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("entityId", this.getBillEntityId());
        CostCenterInAllocRptParam rptParam = buildRptParam();
        // The parameter object is stored under the class's full name, which is the key the data
        // side must use to read it back.
        getQueryParam().getCustomParam().put(CostCenterInAllocRptParam.class.getName(), rptParam);
        return true;
    }

    private CostCenterInAllocRptParam buildRptParam() {
        //处理特殊查询参数
        CostCenterInAllocRptParam param = new CostCenterInAllocRptParam();
        // Each filter value is copied only when present. Missing multi-selects leave the matching
        // id lists unset rather than empty.
        param.setEntityId(this.getBillEntityId());
        DynamicObject accountorg = (DynamicObject) getModel().getValue("accountorg");
        if (accountorg != null) {
            param.setOrgId(accountorg.getLong("id"));
        }

        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        if (costaccount != null) {
            param.setCostAccountId(costaccount.getLong("id"));
        }
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
        }

        //处理期间
        DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        if (beginperiod != null && endperiod != null) {
            // The begin and end period ids are appended explicitly after the helper's list. The
            // ids are then normalised to Long through toString, whatever key type getPkValue
            // returns.
            List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginperiod, endperiod);
            //包含开始期间和结束期间
            start2EndAllPeriodIds.add(beginperiod.getPkValue());
            start2EndAllPeriodIds.add(endperiod.getPkValue());
            param.setPeriodIds(start2EndAllPeriodIds.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));
        }

        //处理利润 、成本中心、成本要素、成本子要素
        DynamicObjectCollection profitCenterList = (DynamicObjectCollection) this.getModel().getValue("mulprofitcenter");
        if (profitCenterList != null && !profitCenterList.isEmpty()) {
            // Multi-select collections hold link rows, so the real base-data id is read through
            // fbasedataid.id.
            param.setProfitCenterIds(profitCenterList.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection costCenterList = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
        if (costCenterList != null && !costCenterList.isEmpty()) {
            param.setCostCenterIds(costCenterList.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection elementList = (DynamicObjectCollection) this.getModel().getValue("felement");
        if (elementList != null && !elementList.isEmpty()) {
            param.setElementIds(elementList.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection subelementList = (DynamicObjectCollection) this.getModel().getValue("fsubelement");
        if (subelementList != null && !subelementList.isEmpty()) {
            param.setSubelementIds(subelementList.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList()));
        }

        //处理多维度查询条件
        param.setDividedetail(this.getModel().getDataEntity().getBoolean("dividedetail"));
        param.setMergesame(this.getModel().getDataEntity().getBoolean("mergesame"));
        return param;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        Boolean dividedetail = getModel().getDataEntity().getBoolean("dividedetail");
        List<String> hiddenFields = new ArrayList(8);
        // With dividedetail off, the project and WBS columns are hidden. The currency column is
        // always hidden.
        if (!dividedetail) {
            hiddenFields.addAll(Arrays.asList(DIVIDE_DETAIL_FIELDS));
        }
        hiddenFields.add("currency");
        // Only top-level columns and the direct children of a column group are checked. Columns
        // nested deeper inside groups keep their visibility.
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) obj;
                if (hiddenFields.contains(column.getFieldKey())) {
                    column.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                List<AbstractReportColumn> list = ((ReportColumnGroup) obj).getChildren();
                for (AbstractReportColumn aReportColumn : list) {
                    if (aReportColumn instanceof ReportColumn) {
                        ReportColumn rc = (ReportColumn) aReportColumn;
                        if (hiddenFields.contains(rc.getFieldKey())) {
                            rc.setHide(true);
                        }
                    }
                }
            }
        }
        // The report list is refreshed so the changed hide flags show.
        this.getView().updateView("reportlistap");
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // 给币种列设值
        Object currency = this.getModel().getValue("currency");
        // 合并相同部分的字段
        List<String> clearFields = new ArrayList(Lists.newArrayList("period", "costcenternum", "costcenter", "element", "elementnum", "subelement", "subelementnum", "expenseitemnum", "expenseitem", "billno"));
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        // With no org, id 0 is passed to the profit-center check.
        Long orgId = org == null ? 0L : org.getLong("id");
        // The profit-center columns take part in merging only when profit centers are enabled for
        // the org.
        if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
            clearFields.add("profitcenternum");
            clearFields.add("profitcenter");
        }
        for (DynamicObject rowDatum : rowData) {
            // Every row of the page gets the form's currency value, which is the same for the
            // whole query.
            rowDatum.set("currency", currency);
        }

        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        if (Boolean.TRUE.equals(mergesame)) {
            // The same field list is passed as both arguments, so the listed fields are the ones
            // compared and the ones cleared.
            ReportUtils.clearFileNameValue(clearFields.toArray(new String[0]), rowData, clearFields.toArray(new String[0]));
        }
    }

    /**
     * 当前报表的表单标识
     */
    protected String getBillEntityId() {
        // Returns the form id of the opened view. It serves as the entity id for org permissions,
        // cost-center filters and the report parameter.
        return this.getView().getFormShowParameter().getFormId();
    }

    // 判断必录项
    private boolean checkFieldIsNull(String fieldName, String tips) {
        // Returns true, after showing the tip, when the field is empty, so callers stop on true.
        if (getModel().getValue(fieldName) == null) {
            getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    private boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
        // Equal begin and end periods, or either one missing, count as valid. Only two different
        // periods are compared.
        if (beginperiod != null && endperiod != null && !beginperiod.getPkValue().equals(endperiod.getPkValue())) {
            Date begindate = beginperiod.getDate("begindate");
            Date enddate = beginperiod.getDate("enddate");
            Date begindatelate = endperiod.getDate("begindate");
            Date enddatelate = endperiod.getDate("enddate");
            // The begin period's start and end dates must not be later than those of the end
            // period, and all four dates must exist. For example, a begin period starting in March
            // and an end period starting in February fails, and endperiod is reset to the begin
            // period.
            if (begindate == null || begindatelate == null || enddate == null || enddatelate == null || begindate.compareTo(begindatelate) > 0 || enddate.compareTo(enddatelate) > 0) {
                // The reset runs inside init so it does not re-enter propertyChanged for
                // endperiod.
                this.getModel().beginInit();
                try {
                    this.getModel().setValue("endperiod", beginperiod.getPkValue());
                } finally {
                    getModel().endInit();
                }
                this.getView().updateView("endperiod");
                return false;
            }
        }
        return true;
    }

    private void changeAccountOrg(Long accountorgId) {
        // Every field that depends on the org is cleared first, so no cost account, period, cost
        // center, element or profit-center choice from the old org survives.
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("beginperiod", null);
        this.getModel().setValue("endperiod", null);
        getModel().setValue("mulcostcenter", null);
        getModel().setValue("felement", null);
        getModel().setValue("fsubelement", null);
        getModel().setValue("mulprofitcenter", null);
        getModel().setValue("mulprofitcentergroup", null);
        // With an org present, a default cost account is looked up, written and then used to fill
        // currency and periods. With a cleared org, all dependent fields stay empty.
        if (accountorgId != null) {
            Long costaccountId = getCostAccountByAccountOrg(accountorgId);
            // The cast unboxes the Long id to a primitive long before it is written.
            this.getModel().setValue("costaccount", costaccountId == null ? null : (long) costaccountId);
            changeCostAccount(costaccountId);
            this.getView().updateView("costaccount");
        }
    }

    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        // 成本账簿
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount";
        // Only cost accounts of this org are returned whose entry is enabled and initialised,
        // whose account is enabled, and whose app number matches the form's app, or pct when the
        // app id is blank.
        QFilter orgFilter = new QFilter("org", QCP.equals, accountOrgId);
        QFilter enabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter initFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter enableFilter = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        String appId = getView().getFormShowParameter().getAppId();
        QFilter appFilter = new QFilter("appnum", QCP.equals, (appId != null && !appId.isEmpty()) ? appId : "pct");
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
                fields, new QFilter[]{orgFilter, enabledFilter, initFilter, enableFilter, appFilter}, null);
        if (result != null && !result.isEmpty()) {
            // A single match is taken as it is. With several matches, the first main account wins.
            // If none is marked main, null is returned and no account is defaulted.
            if (result.size() == 1) {
                return result.get(0).getLong("id");
            } else {
                for (DynamicObject res : result) {
                    //如果存在多条自动筛选主账簿
                    if (res.getBoolean("ismainaccount")) {
                        return res.getLong("id");
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    private void changeCostAccount(Long costaccountId) {
        // Id 0, which the DynamicObject overload uses for a cleared account, is treated like null.
        // Both helpers below read the cost account from the model instead of from this argument.
        if (costaccountId != null && costaccountId == 0L) {
            costaccountId = null;
        }
        // 根据成本账簿带出币别
        setCurrency();
        // 开始、结束期间默认为当前期间
        setPeriod();

    }

    private void changeCostAccount(DynamicObject costaccount) {
        // A cleared account is mapped to 0L instead of null.
        Long costaccountId = (costaccount == null) ? 0L : costaccount.getLong("id");
        changeCostAccount(costaccountId);
    }

    private void setCurrency() {
        // The currency comes from the calculation policy referenced by the cost account, read
        // through cal_bd_calpolicy. A missing account, a missing policy or a missing policy record
        // each clear the currency.
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
        } else {
            this.getModel().setValue("currency", result.getLong("currency"));
            this.getView().updateView("currency");
        }
    }

    private void setPeriod() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // Both periods default to the cost account's current period, giving a one-period range.
        // Without an org or an account, both are cleared.
        if (org != null && costAccount != null) {
            //开始、结束期间均取成本账簿当前期间
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccount.getLong("id"));
            this.getModel().setValue("beginperiod", currentPeriod);
            this.getModel().setValue("endperiod", currentPeriod);
            this.getView().updateView("beginperiod");
            this.getView().updateView("endperiod");
        } else {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    private boolean getHasPermAccountOrg(Long orgId) {
        String entityId = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Permission is checked for the current user, app and form entity against a fixed
        // permission item id.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityId, "47150e89000000ac");
        // Permission on all orgs grants any org. Otherwise the org must be in the returned set.
        if (rs.hasAllOrgPerm()) {
            return true;
        } else {
            return rs.getHasPermOrgs().contains(orgId);
        }
    }
}
