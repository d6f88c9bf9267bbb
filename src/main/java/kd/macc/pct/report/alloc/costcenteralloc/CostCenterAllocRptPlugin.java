/*
 * Drives the query form of a cost center allocation report. It restricts the pick lists of the
 * filter fields, keeps those fields consistent with one another, validates them before a query and
 * shapes the result grid. Choosing an accounting org, or defaulting it from the request context in
 * afterBindData, looks up that org's cost account. The cost account then fills the currency from
 * its calculation policy and the period from its current period. verifyQuery packs the chosen
 * values into a CostCenterAllocRptParam stored in the query's custom parameters, and
 * afterCreateColumn and processRowData adjust the returned columns and rows.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

public class CostCenterAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Field keys handed to ReportUtils.clearFileNameValue when the merge-same option is ticked;
     * the same array is passed as both the first and the third argument.
     */
    private static final String[] CLEAR_FIELD_NAMES = new String[]{"costdriver",
            "qty",
            "period",
            "costcenter",
            "costcenternum",
            "expenseitem",
            "expenseitemnum"
    };

    @Override
    public void registerListener(EventObject e) {
        // Each of the five pick fields sends its picker opening to beforeF7Select below;
        // mulexpenseitem is not registered, so this plugin adds no filter to its list.
        super.registerListener(e);
        BasedataEdit accountOrgBase = this.getControl("accountorg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit costCenter = this.getControl("mulcostcenter");
        costCenter.addBeforeF7SelectListener(this);
        BasedataEdit mulbenifcostcenter = this.getControl("mulbenifcostcenter");
        mulbenifcostcenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Dispatches on the field key; the two cost-center fields share one filter, and any other
        // key reaches the empty default.
        switch(fieldName) {
            case "accountorg":
                this.filterAccountOrg(evt);
                break;
            case "costaccount":
                this.filterCostAccount(evt);
                break;
            case "period":
                this.filterPeriod(evt);
                break;
            case "mulcostcenter":
            case "mulbenifcostcenter":
                this.filterCostCenter(evt);
            default:
        }
    }

    private void filterAccountOrg(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        // Only accounting orgs the user has permission on for this form and app are listed.
        List<Long> hasPermIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        filterParameter.getQFilters().add(new QFilter("id", "in", hasPermIds));
    }

    private void filterCostAccount(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        // The cost account list depends on the org, so the picker is cancelled with a tip until an
        // org is chosen.
        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // The org's pk is turned into a Long through its string form, and the second argument
            // is passed as null.
            filterParameter.getQFilters().add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), (Long)null, this.getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Builds an id list from two sources: the accounting org itself when it carries org duty 04,
     * and the orgs getAllToOrg returns for codes 10 and 04 from it. Both filters are added, so a
     * listed row must be in that list and also among the production orgs ImportServiceHelper
     * allows the user for this accounting org.
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            ArrayList orgIdList = new ArrayList();
            List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long)accountorg.getPkValue()), "04");
            if (!CollectionUtils.isEmpty(useProOrg)) {
                orgIdList.addAll(useProOrg);
            }

            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long)accountorg.getPkValue(), false);
            if (!CollectionUtils.isEmpty(productOrgs)) {
                orgIdList.addAll(productOrgs);
            }

            filterParameter.getQFilters().add(new QFilter("id", "in", orgIdList));
            filterParameter.getQFilters().add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
        }
    }

    private void filterPeriod(BeforeF7SelectEvent evt) {
        DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
        // Org and cost account are both required, checked in that order, because the period bounds
        // come from the cost account.
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
        } else {
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostCenterAllocRptPlugin_1", "macc-pct", new Object[0]));
                evt.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                long startPeriod = PeriodHelper.getProjectCostAccountStartPeriod(Long.parseLong(costAccount.getPkValue() + ""));
                long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.parseLong(costAccount.getPkValue() + ""));
                // The period type is read from the start period, so only periods of that same type
                // are listed.
                long type = PeriodHelper.getPeriodTypeByProjectPeriodId(startPeriod);
                QFilter periodFilter = new QFilter("periodtype", "=", type);
                filterParameter.getQFilters().add(periodFilter);
                // Together these keep ids from the cost account's start period up to its current
                // period, inclusive, and drop adjustment periods; with start id 100 and current id
                // 112, ids 100 through 112 pass.
                filterParameter.getQFilters().add(new QFilter("id", ">=", startPeriod));
                filterParameter.getQFilters().add(new QFilter("id", "<=", currentPeriod));
                filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
            }
        }
    }

    private void filterCostCenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        // Both org and cost account must be set before the picker opens, although only the org id
        // feeds the filter.
        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocRptPlugin_0", "macc-pct", new Object[0]));
            evt.setCancel(true);
        } else if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostCenterAllocRptPlugin_6", "macc-pct", new Object[0]));
            evt.setCancel(true);
        } else {
            Long orgId = accountorg.getLong("id");
            // An empty list is passed as the second argument of
            // CostCenterHelper.getCostCenterFilter.
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(orgId, new ArrayList(), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(costCenterIdFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When no org is set yet, the request context's org is tried; without permission on it the
        // method returns before any cost account is derived.
        DynamicObject org = (DynamicObject)this.getModel().getValue("accountorg");
        Long accountorg = org == null ? null : (Long)org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            if (!this.getHasPermAccountOrg(accountorg)) {
                return;
            }

            // The context org is written to the field only when it has org function 10.
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }
        }

        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        // With no cost account set, changeAccountOrg runs with the id held in accountorg; when the
        // field was empty this is the context org id, whether or not the check above wrote it to
        // the field.
        if (costaccount == null) {
            this.changeAccountOrg(accountorg);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(e.getProperty().getName()) {
            case "costaccount":
                // A new cost account recomputes currency and period; a new org also re-derives the
                // cost account and clears the cost center selection.
                this.changeCostAccount((DynamicObject)newValue);
                break;
            case "accountorg":
                Long accountorgId = newValue == null ? null : (Long)((DynamicObject)newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
            default:
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The base result is not used; the fields are checked in the order org, cost account,
        // period, currency, and the first empty one shows its tip and stops the query.
        super.verifyQuery(queryParam);
        if (this.checkFieldIsNull("accountorg", ResManager.loadKDString("请输入核算组织", "CostCenterAllocRptPlugin_2", "macc-pct", new Object[0]))) {
            return false;
        } else if (this.checkFieldIsNull("costaccount", ResManager.loadKDString("请填写“成本账簿”。", "CostCenterAllocRptPlugin_3", "macc-pct", new Object[0]))) {
            return false;
        } else if (this.checkFieldIsNull("period", ResManager.loadKDString("“核算期间”不能为空。", "CostCenterAllocRptPlugin_4", "macc-pct", new Object[0]))) {
            return false;
        } else if (this.getModel().getValue("currency") == null) {
            // Currency is filled from the cost account's calculation policy, so the tip points
            // back to the cost account.
            this.getView().showTipNotification(ResManager.loadKDString("“币种”为空，请检查成本账簿是否关联币种。", "CostCenterAllocRptPlugin_5", "macc-pct", new Object[0]));
            return false;
        } else {
            DynamicObject period = (DynamicObject)this.getModel().getValue("period");
            if (!this.validatePeriod(period)) {
                return false;
            } else {
                FilterInfo filterInfo = queryParam.getFilter();
                // The form id goes in as filter item entityId, and the built parameters are stored
                // under CostCenterAllocRptParam's class name as the custom-parameter key.
                filterInfo.addFilterItem("entityId", this.getBillEntityId());
                CostCenterAllocRptParam rptParam = this.buildRptParam();
                this.getQueryParam().getCustomParam().put(CostCenterAllocRptParam.class.getName(), rptParam);
                return true;
            }
        }
    }

    /**
     * Copies the form's filter values into a new parameter object; each single-select field
     * contributes its id when set, and each multi-select field contributes the fbasedataid.id of
     * its entries only when it has at least one entry, otherwise its setter is not called.
     */
    private CostCenterAllocRptParam buildRptParam() {
        CostCenterAllocRptParam param = new CostCenterAllocRptParam();
        param.setEntityId(this.getBillEntityId());
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        if (accountorg != null) {
            param.setOrgId(accountorg.getLong("id"));
        }

        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costaccount != null) {
            param.setCostAccountId(costaccount.getLong("id"));
        }

        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
        }

        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        if (period != null) {
            param.setPeriodId(period.getLong("id"));
        }

        DynamicObjectCollection costCenterList = (DynamicObjectCollection)this.getModel().getValue("mulcostcenter");
        if (costCenterList != null && !costCenterList.isEmpty()) {
            // Ids keep entry order, so cost centers with ids 11 then 12 give the list [11, 12].
            param.setCostCenterIds((List)costCenterList.stream().map((dy) -> {
                return dy.getLong("fbasedataid.id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection expenseItemList = (DynamicObjectCollection)this.getModel().getValue("mulexpenseitem");
        if (expenseItemList != null && !expenseItemList.isEmpty()) {
            param.setExpenseItemIds((List)expenseItemList.stream().map((dy) -> {
                return dy.getLong("fbasedataid.id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection benefCostCenterList = (DynamicObjectCollection)this.getModel().getValue("mulbenifcostcenter");
        if (benefCostCenterList != null && !benefCostCenterList.isEmpty()) {
            param.setBenefCostCenterIds((List)benefCostCenterList.stream().map((dy) -> {
                return dy.getLong("fbasedataid.id");
            }).collect(Collectors.toList()));
        }

        return param;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator it = cols.iterator();
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // A cleared cost account passes null to isEnableMulFactory.
        Boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long)costaccount.getPkValue());
        Boolean sumByPeriod = this.getModel().getDataEntity().getBoolean("periodmerge");
        // Hidden keys are period when period merging is on, manuorg and manuorgname when the cost
        // account is not multi-factory, and allocvalue, srcdata and currency in every case.
        List<String> hiddenFields = new ArrayList(8);
        if (sumByPeriod) {
            hiddenFields.add("period");
        }

        if (!isMulFactory) {
            hiddenFields.add("manuorg");
            hiddenFields.add("manuorgname");
        }

        hiddenFields.add("allocvalue");
        hiddenFields.add("srcdata");
        hiddenFields.add("currency");

        // The nested loops make a single pass over the top-level columns; only the labelled break
        // ends it, once the iterator is exhausted.
        columns:
        while(true) {
            while(true) {
                while(true) {
                    if (!it.hasNext()) {
                        break columns;
                    }

                    Object obj = it.next();
                    if (obj instanceof ReportColumn) {
                        ReportColumn column = (ReportColumn)obj;
                        if (hiddenFields.contains(column.getFieldKey())) {
                            column.setHide(true);
                        }
                    } else if (obj instanceof ReportColumnGroup) {
                        // Groups are opened one level deep; a group nested inside a group is not
                        // searched, so its columns keep their visibility.
                        Iterator childIt = ((ReportColumnGroup)obj).getChildren().iterator();

                        while(childIt.hasNext()) {
                            AbstractReportColumn child = (AbstractReportColumn)childIt.next();
                            if (child instanceof ReportColumn) {
                                ReportColumn rc = (ReportColumn)child;
                                if (hiddenFields.contains(rc.getFieldKey())) {
                                    rc.setHide(true);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The page-cache key removed here matches the name of the ReportUtils method called in
        // processRowData, so each query starts without that entry.
        this.getView().getPageCache().remove("clearFileNameValue");
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Every row gets the currency currently on the form, replacing whatever the row held.
        Object currency = this.getModel().getValue("currency");
        Iterator rowIt = rowData.iterator();

        while(rowIt.hasNext()) {
            DynamicObject rowDatum = (DynamicObject)rowIt.next();
            rowDatum.set("currency", currency);
        }

        final Boolean mergesame = (Boolean)this.getModel().getValue("mergesame");
        // Boolean.TRUE.equals treats an unset mergesame as false.
        if (Boolean.TRUE.equals(mergesame)) {
            ReportUtils.clearFileNameValue(CLEAR_FIELD_NAMES, rowData, CLEAR_FIELD_NAMES);
        }

    }

    /**
     * The form id doubles as the entity id for permission lookups, the cost-center filter and the
     * report parameter.
     */
    protected String getBillEntityId() {
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * Returns true, after showing the tip, when the field is empty, so callers stop on true.
     */
    private boolean checkFieldIsNull(String fieldName, String tips) {
        if (this.getModel().getValue(fieldName) == null) {
            this.getView().showTipNotification(tips);
            return true;
        } else {
            return false;
        }
    }

    private boolean validatePeriod(DynamicObject period) {
        return period == null ? false : true;
    }

    private void changeAccountOrg(Long accountorgId) {
        // With an org, the cost account is looked up and written first so that setCurrency and
        // setPeriod, which read it from the model, see the new value; the cost center selection is
        // then cleared. Without an org, cost centers, cost account, period and currency are all
        // cleared.
        if (accountorgId != null) {
            Long costaccountId = this.getCostAccountByAccountOrg(accountorgId);
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
            this.changeCostAccount(costaccountId);
            this.getModel().setValue("mulcostcenter", null);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("mulcostcenter", null);
            this.getModel().setValue("costaccount", (Object)null);
            this.getModel().setValue("period", (Object)null);
            this.getModel().setValue("currency", (Object)null);
        }

    }

    /**
     * Returns the only enabled cost account of the org, or the main one if there are several.
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        // Reads cost account id and main-account flag from sca_startstdcost entries of this org
        // that are enabled and initialised, whose cost account is enabled and whose appnum matches
        // the form's app.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter enabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter initFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enableFilter = new QFilter("entryentity.costaccount.enable", "=", true);
        String appId = this.getView().getFormShowParameter().getAppId();
        // A null or empty app id falls back to appnum pct.
        QFilter appFilter = new QFilter("appnum", "=", appId != null && !appId.isEmpty() ? appId : "pct");
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, new QFilter[]{orgFilter, enabledFilter, initFilter, enableFilter, appFilter}, (String)null);
        if (result != null && !result.isEmpty()) {
            // With one row its id is returned even if it is not flagged main; with several, the
            // first row flagged ismainaccount wins, and if none is flagged the result is null.
            // Rows (5, false) and (7, true) return 7.
            if (result.size() == 1) {
                return result.get(0).getLong("id");
            } else {
                Iterator resultIt = result.iterator();

                DynamicObject res;
                do {
                    if (!resultIt.hasNext()) {
                        return null;
                    }

                    res = (DynamicObject)resultIt.next();
                } while(!res.getBoolean("ismainaccount"));

                return res.getLong("id");
            }
        } else {
            // No matching rows also give null, which leaves the cost account empty.
            return null;
        }
    }

    private void changeCostAccount(Long costaccountId) {
        // A 0 id, which the DynamicObject overload produces for a cleared account, becomes null
        // here; setCurrency and setPeriod take the cost account from the model rather than from
        // costaccountId, so the model must hold it before this runs.
        if (costaccountId != null && costaccountId == 0L) {
            costaccountId = null;
        }

        this.setCurrency();
        this.setPeriod();
    }

    private void changeCostAccount(DynamicObject costaccount) {
        // A null cost account is mapped to 0 so that the Long overload is chosen.
        Long costaccountId = costaccount == null ? 0L : costaccount.getLong("id");
        this.changeCostAccount(costaccountId);
    }

    private void setCurrency() {
        // Follows the cost account to its calpolicy and reads that policy's currency from
        // cal_bd_calpolicy; a missing link at any step clears currency, and the view is refreshed
        // only when a currency is found.
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", (Object)null);
        } else {
            DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
            if (calpolicy == null) {
                this.getModel().setValue("currency", (Object)null);
            } else {
                DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
                if (result == null) {
                    this.getModel().setValue("currency", (Object)null);
                } else {
                    this.getModel().setValue("currency", result.getLong("currency"));
                    this.getView().updateView("currency");
                }
            }
        }

    }

    private void setPeriod() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // Period defaults to the cost account's current period and is cleared unless both org and
        // cost account are set.
        if (org != null && costAccount != null) {
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccount.getLong("id"));
            this.getModel().setValue("period", currentPeriod);
            this.getView().updateView("period");
        } else {
            this.getModel().setValue("period", (Object)null);
        }

    }

    private boolean getHasPermAccountOrg(Long orgId) {
        String entityId = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Fetches every org the current user may access for this app and entity under the fixed
        // permission item id; all-org access returns true at once, otherwise the org must be in
        // the returned list.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityId, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        } else {
            List<Long> orgIds = rs.getHasPermOrgs();
            return orgIds.contains(orgId);
        }
    }
}
