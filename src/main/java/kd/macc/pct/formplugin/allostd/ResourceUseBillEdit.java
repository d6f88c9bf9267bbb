/*
 * Drives the edit form of a resource-use bill: it narrows the lookup lists of five fields, keeps
 * related header fields in step when one changes, fills in defaults, resolves ambiguous
 * work-center matches during import and opens the source bills on "searchup". Lookup filters are
 * built in beforeF7Select from the current header values org, manuorg, costcenter and costaccount.
 * The same work-center filter serves both that lookup and queryImportBasedata. Custom parameters
 * of the form show parameter (org, costcenter, manuorg, costaccount) prefill and lock header
 * fields when the form opens. Changing costcenter sets org, resets the entry rows and defaults the
 * work center, in that order.
 */
package kd.macc.pct.formplugin.allostd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * The plugin registers itself as the before-F7 listener, so one beforeF7Select method serves every
 * lookup field named in registerListener.
 */
public class ResourceUseBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // Adds this plugin as listener on the costcenter, manuorg, costobject, workcenter and
        // route controls; lookups on any other field get no extra filter here.
        super.registerListener(e);
        BasedataEdit costcent = this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit workCenter = this.getControl("workcenter");
        workCenter.addBeforeF7SelectListener(this);
        BasedataEdit routeEdit = this.getControl("route");
        routeEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each case appends conditions to qList, the filter list of the lookup's show parameter,
        // and never sets it back, so the code depends on that list being the one the lookup
        // applies; fields not listed fall to default with nothing added.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        switch (name) {
            case "costcenter":
                // 设置成本中心过滤
                DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
                List<Long> ids = new ArrayList<>();
                // The orgduty condition is added before the branch, so it applies whether or not
                // org is set.
                qList.add(new QFilter("orgduty", "=", 4));
                if (accountorg == null) {
                    // With no org chosen, the lookup is limited to the ids from
                    // getCostCenterByUser, which gathers audited, enabled cost centers of the
                    // account orgs the helper offers for this bill.
                    ids = getCostCenterByUser();
                    QFilter costcenterFilter = new QFilter("id", "in", ids);
                    qList.add(costcenterFilter);
                } else {
                    // The current manuorg id is wrapped in a one-element list and passed with the
                    // org id, app id and entity id, so CostCenterHelper builds the whole filter.
                    Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                    List<Long> manuOrgList = new ArrayList<>();
                    manuOrgList.add(manuorgId);
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                    qList.add(costCenterIdFilter);
                }
                break;
            case "manuorg":
                accountorg = (DynamicObject) this.getModel().getValue("org");
                // Until org is chosen the lookup is limited to id 0; returning here has the same
                // effect as break, since nothing follows the switch.
                QFilter orgfilter = new QFilter("id", "=", 0L);
                if (accountorg == null) {
                    qList.add(orgfilter);
                    return;
                }
                // The candidate ids come from a helper keyed by org id and this bill's entity
                // name.
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId());
                orgfilter = new QFilter("id", "in", manuorgList);
                qList.add(orgfilter);
                break;
            case "costobject":
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                accountorg = (DynamicObject) this.getModel().getValue("org");
                // Cost objects already used on entry rows are collected so the lookup hides them;
                // for example, rows holding 11 and 12 exclude both, including the value of the row
                // being edited.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectId = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectId.add(costObject.getLong("id"));
                        }
                    }
                }
                qList.add(new QFilter("id", "not in", costObjectId));
                // When org is empty the org condition compares with 0 instead of leaving org
                // unrestricted.
                qList.add(new QFilter("org", "=", accountorg == null ? 0L : accountorg.getLong("id")));
                if (costAccount == null) {
                    qList.add(new QFilter("costaccount", "=", 0L));
                } else {
                    // With a costaccount chosen, cost objects with costaccount 0 or the chosen one
                    // both qualify; without one, only costaccount 0 qualifies.
                    qList.add(new QFilter("costaccount", "in", new Long[]{0L, costAccount.getLong("id")}));
                }
                qList.add(new QFilter("billstatus", "=", "C"));
                qList.add(new QFilter("ispct", "=", true));
                if (costAccount != null) {
                    // The book-date limit is the end of the current period of the chosen
                    // costaccount; getDayEndTime keeps records booked at any time on the period's
                    // last day. No limit is added when the period dates are null.
                    long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccount.getLong("id"));
                    Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(currentPeriod);
                    if (periodStartAndEndTime != null) {
                        Date endDate = periodStartAndEndTime[1];
                        qList.add(new QFilter("bookdate", "<=", DateUtils.getDayEndTime(endDate)));
                    }
                }
                break;
            case "workcenter":
                // The three ids are read by path from the data entity and handed to
                // getWorkCenterFilter, which skips each one that is empty.
                long orgId = this.getModel().getDataEntity().getLong("org.id");
                long manuOrgId = this.getModel().getDataEntity().getLong("manuorg.id");
                long costCenterId = this.getModel().getDataEntity().getLong("costcenter.id");
                qList.addAll(getWorkCenterFilter(orgId, manuOrgId, costCenterId));
                break;
            case "route":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Without org the lookup opens with only a tip shown and none of the route
                // conditions below added.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "ResourceUseBillEdit_0", "macc-pct", new Object[0]));
                    return;
                }
                Object manuOrg = this.getModel().getValue("manuorg");
                if (manuOrg == null) {
                    // With no manuorg, routes are matched against every org id the helper returns
                    // for the org; otherwise against the one chosen manuorg.
                    List<Long> manuOrgIds = OrgHelper.getProOrgIdsByCalcOrg(org.getLong("id"));
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(manuOrgIds, "pdm_route");
                    qList.add(orgCtrlQfilter);
                } else {
                    long manuOrgId1 = ((DynamicObject) manuOrg).getLong("id");
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(Collections.singletonList(manuOrgId1), "pdm_route");
                    qList.add(orgCtrlQfilter);
                }
                // These status, enable, processtype and machiningtype conditions apply on both
                // branches above.
                qList.add(new QFilter("status", "=", "C"));
                qList.add(new QFilter("enable", "=", true));
                qList.add(new QFilter("processtype", "in", new String[]{"A", "B"}));
                qList.add(new QFilter("processentry.machiningtype", "in", new String[]{"1002", "1003"}));
                break;
            default:
                break;
        }
    }

    /**
     * Builds up to three conditions, one per non-empty id, that callers apply together. With only
     * orgId set, the list holds just the base-data filter for mpdm_workcentre under that org; with
     * all three empty it is empty and nothing is restricted.
     */
    private List<QFilter> getWorkCenterFilter(long orgId, long manuOrgId, long costCenterId) {
        List<QFilter> workCenterFilters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            // A cost center with no current work-center mapping adds no id condition, rather than
            // an empty "in", so the org and createorg conditions still decide alone.
            List<Long> ids = getWorkCenter(costCenterId);
            if (!ids.isEmpty()) {
                workCenterFilters.add(new QFilter("id", "in", ids));
            }
        }
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId);
            workCenterFilters.add(baseDataFilter);
        }
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            workCenterFilters.add(new QFilter("createorg", "=", manuOrgId));
        }
        return workCenterFilters;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both custom parameters are cast to String, so callers must pass them as strings.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costCenter = (String) formShowParameter.getCustomParam("costcenter");
        String manuOrg = (String) formShowParameter.getCustomParam("manuorg");
        // A non-empty manuorg other than "0" is set and locked; "0" instead clears manuorg and
        // leaves it editable.
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
            this.getModel().setValue("manuorg", manuOrg);
        }
        if ("0".equals(manuOrg)) {
            this.getModel().setValue("manuorg", null);
        }
        if (!StringUtils.isEmpty(costCenter)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"costcenter"});
            this.getModel().setValue("costcenter", costCenter);
        }
        // Reset after prefilling so these values do not mark the bill as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String source = this.getModel().getDataEntity().getString("source");
        // Bills whose source equals the COMPTYPE_SYS_OBJECTRULE value get the three panels locked.
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(source)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap", "advconap"});
        }
        this.changManuorgStatus();
        // Reset again after binding so the visibility update and earlier setup leave the bill
        // unchanged.
        this.getModel().setDataChanged(false);
        // Permissions are applied from the costaccount id read as a string from the bound data.
        PermissionHelper.setBillPermission(this.getView(), "costaccount", this.getModel().getDataEntity().getString("costaccount.id"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is read; its row index is used for entry fields.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "costcenter":
                // Order matters: org is filled from the new cost center first, then entry rows are
                // reset, then a default work center is chosen for the new cost center.
                updateAccountorg();
                clearEntity();
                updateWorkCenter();
                break;
            case "costobject":
                // Work hours are defaulted only when the cost object was empty before, so
                // replacing one cost object with another keeps the row's hours.
                if (changeData.getOldValue() == null) {
                    setResourceUnitValue(rowIndex);
                }
                break;
            case "facthour":
                // Passing -1 makes setResourceUnitValue use the entry's current row.
                setResourceUnitValue(-1);
                break;
            case "org":
                changManuorgStatus();
                break;
            case "workcenter":
                updateCostCenter();
                break;
            case "manuorg":
                // A new manuorg clears route, and the route-dependent processseq and operationno
                // fields are cleared as well.
                getModel().setValue("route", null);
                cleaRouteInfo();
                break;
            case "route":
                cleaRouteInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Resets processseq and operationno to empty strings; both depend on the route, so they are
     * cleared whenever route or manuorg changes.
     */
    private void cleaRouteInfo() {
        getModel().setValue("processseq", "");
        getModel().setValue("operationno", "");
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            if (!CadEmptyUtils.isEmpty(baseData) && baseData.size() > 1) {
                if ("workcenter".equals(basedataItem.getFieldKey())) {
                    Object source = e.getSource();
                    // The event source is cast to RowMapper to read the raw row, so this handler
                    // depends on imports supplying one.
                    Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
                    Map<String, Object> orgInfo = (Map<String, Object>) sourceObj.get("org");
                    Map<String, Object> manuOrgInfo = (Map<String, Object>) sourceObj.get("manuorg");
                    Map<String, Object> costCenterInfo = (Map<String, Object>) sourceObj.get("costcenter");
                    long orgId = 0;
                    long manuOrgId = 0;
                    long costCenterId = 0;
                    // Each reference is resolved from its id when given, otherwise by number from
                    // bos_org; an unresolved reference stays 0.
                    if (!CadEmptyUtils.isEmpty(orgInfo)) {
                        if (orgInfo.get("id") != null) {
                            orgId = (Long) orgInfo.get("id");
                        } else {
                            String orgNumber = String.valueOf(orgInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", orgNumber);
                            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", numberQFilter.toArray());
                            if (org != null) {
                                orgId = org.getLong("id");
                            }
                        }
                    }

                    if (!CadEmptyUtils.isEmpty(manuOrgInfo)) {
                        if (manuOrgInfo.get("id") != null) {
                            manuOrgId = (Long) manuOrgInfo.get("id");
                        } else {
                            String manuOrgNumber = String.valueOf(manuOrgInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", manuOrgNumber);
                            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", numberQFilter.toArray());
                            if (manuOrg != null) {
                                manuOrgId = manuOrg.getLong("id");
                            }
                        }
                    }

                    // Cost center is resolved after org because the org id, when found, narrows
                    // the number lookup to that account org.
                    if (!CadEmptyUtils.isEmpty(costCenterInfo)) {
                        if (costCenterInfo.get("id") != null) {
                            costCenterId = (Long) costCenterInfo.get("id");
                        } else {
                            String costCenterNumber = String.valueOf(costCenterInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", costCenterNumber);
                            if (!CadEmptyUtils.isEmpty(orgId)) {
                                numberQFilter.and("accountorg", "=", orgId);
                            }
                            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id", numberQFilter.toArray());
                            if (costCenter != null) {
                                costCenterId = costCenter.getLong("id");
                            }
                        }
                    }

                    // Candidates are intersected with the query result only when that result is
                    // not empty; for example, matches [5, 7] and query result [7, 9] leave [7],
                    // while an empty result keeps both matches.
                    List<QFilter> workCenterFilter = getWorkCenterFilter(orgId, manuOrgId, costCenterId);
                    if (!CadEmptyUtils.isEmpty(workCenterFilter)) {
                        // When the import searched by number, the same number is added so the
                        // query returns only work centers that fit both.
                        if ("number".equals(basedataItem.getSearchKey())) {
                            workCenterFilter.add(new QFilter("number", "=", basedataItem.getSearchValue()));
                        }

                        List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(),
                                workCenterFilter.toArray(new QFilter[0]), null, -1);
                        if (!CadEmptyUtils.isEmpty(workCenterIds)) {
                            baseData.retainAll(workCenterIds);
                        }
                    }


                }
            }
        }
    }

    /**
     * Fills cost center from the work center only while cost center is empty. The mapping record
     * must reference the work center with source type mpdm_workcentre and be in force now
     * (effectdate up to now, expdate after now); queryOne yields one such record.
     */
    private void updateCostCenter() {
        long costCenter = this.getModel().getDataEntity().getLong("costcenter.id");
        long workCenter = this.getModel().getDataEntity().getLong("workcenter.id");
        if (CadEmptyUtils.isEmpty(costCenter) && !CadEmptyUtils.isEmpty(workCenter)) {
            Date now = new Date();
            QFilter qFilter = new QFilter("entryentity.sourcedata", "=", workCenter);
            qFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
            qFilter.and("effectdate", "<=", now);
            qFilter.and("expdate", ">", now);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_costcentersourcemap", "costcenter", new QFilter[]{qFilter});
            if (dynamicObject != null) {
                this.getModel().setValue("costcenter", dynamicObject.getLong("costcenter"));
            }
        }
    }

    /**
     * Clears workcenter, then sets it to the first work center mapped to the current cost center,
     * if any; with several mappings the one chosen depends on query order. The updates run between
     * beginInit and endInit, and updateView refreshes the field before init ends.
     */
    private void updateWorkCenter() {
        this.getModel().beginInit();
        this.getModel().setValue("workcenter", null);
        long costCenter = this.getModel().getDataEntity().getLong("costcenter.id");
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            List<Long> workCenter = getWorkCenter(costCenter);
            if (!workCenter.isEmpty()) {
                this.getModel().setValue("workcenter", workCenter.get(0));
            }

        }
        this.getView().updateView("workcenter");
        this.getModel().endInit();
    }

    /**
     * The entity type name of the bound model, used for org and permission lookups keyed by bill.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // A new bill is cancelled with a tip when the helper offers no org for this bill and
            // app; otherwise the case falls through to default and the click proceeds.
            case "bar_new":
                List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择核算组织。", "ResourceUseBillEdit_0", "macc-pct", new Object[0])));
                    evt.setCancel(true);
                    return;
                }
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            // The source-bill search runs only after the searchup operation completes.
            case "searchup":
                searchUpBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> importData = e.getSourceData();
        // 未填记账日期时用业务日期代替
        Object bizdate = importData.get("bizdate");
        Object bookdate = importData.get("bookdate");
        if (bizdate != null && bookdate == null) {
            importData.put("bookdate", bizdate);
        }
        // Every imported row gets the app id of the current form.
        importData.put("appnum", this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Needs srcbillid; without it only a tip is shown.
     */
    private void searchUpBill() {
        Long srcBillId = (Long) this.getModel().getValue("srcbillid");
        if (CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "ResourceUseBillEdit_1", "macc-pct", new Object[0]));
            return;
        }
        DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
        String source = srcBillType == null ? null : srcBillType.getString("id");
        // With no srcbilltype, the same id is looked up in each of five source entities and each
        // entity that holds it is opened, so more than one can open; with a type, its id names the
        // entity directly.
        if (CadEmptyUtils.isEmpty(source)) {
            QFilter[] srcBillIdQf = {new QFilter("id", "=", srcBillId)};
            showSearchBill("sfc_processreportbill", srcBillIdQf);
            showSearchBill("prop_processreportbill", srcBillIdQf);
            showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
            showSearchBill("pom_mftorderreport", srcBillIdQf);
            showSearchBill("om_processreport", srcBillIdQf);
        } else {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
        }
    }

    /**
     * Opens the search-up view only when the entity has a record with the given id, passing the
     * matching ids as a list.
     */
    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), entity, DynamicObjectHelper.getFieldList(srcBillIds, "id"));
        }
    }


    /**
     * 工时为空时设置默认值
     */
    private void setResourceUnitValue(int changeRowIndex) {
        // The row is the changed row when changeRowIndex is 0 or more, and the entry's current row
        // otherwise; for example a change on row 3 while row 1 is current fills row 3. An empty
        // workhour becomes 10, an existing value is kept.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (changeRowIndex >= 0) {
            if (index != changeRowIndex) {
                index = changeRowIndex;
            }
        }
        IDataModel model = this.getModel();
        if (this.getModel().getValue("workhour", index) == null) {
            model.setValue("workhour", 10L, index);
        }
    }

    /**
     * Runs only for new bills. org is filled from the custom parameter when given and is locked
     * either way.
     */
    private void initOrgAndCostcenter(OperationStatus os) {
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            Object costAccount = fsp.getCustomParam("costaccount");
            Object costcenter = fsp.getCustomParam("costcenter");
            if (accountorg == null || "".equals(accountorg.toString())) {
                this.getModel().setValue("org", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            } else {
                this.getModel().setValue("org", accountorg);
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            }
            if (costcenter != null && !"".equals(costcenter.toString())) {
                // A given cost center is set and its account org copied into org by
                // updateAccountorg.
                this.getModel().setValue("costcenter", costcenter);
                updateAccountorg();
            }

            if (costAccount != null && !"".equals(costAccount.toString())) {
                this.getModel().setValue("costaccount", costAccount);
                // The costaccount view is refreshed explicitly after setting it.
                this.getView().updateView("costaccount");
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Reads the form status from the show parameter, so prefilling happens only when the form
        // is opened as a new bill.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostcenter(os);
        // appnum records the app id of the form, as imports do in beforeImportData.
        this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Copies the cost center's accountorg into org and locks org, but only when no org custom
     * parameter was passed; a passed org takes precedence.
     */
    private void updateAccountorg() {
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg == null || "".equals(accountorg.toString())) {
                // Despite its name, this variable holds the cost center's id, used to query
                // bos_costcenter for its accountorg.
                long accountorgid = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});
                // The first selected property, accountorg, becomes the org value.
                this.getModel().setValue("org", query.get(0));
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            }
        }

    }

    /**
     * Skipped when the cost center came in as a custom parameter. Otherwise every entry row is
     * deleted and one blank row added; for example three rows build indexes [0, 1, 2], all
     * removed, leaving one new row.
     */
    private void clearEntity() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costcenter = fsp.getCustomParam("costcenter");
        if (costcenter == null || "".equals(costcenter.toString())) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            int[] entryRows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                entryRows[i] = i;
            }
            this.getModel().deleteEntryRows("entryentity", entryRows);
            this.getModel().createNewEntryRow("entryentity");
        }
    }

    /**
     * Gathers cost center ids for the account orgs the helper offers for this bill and app. With
     * no account orgs, no accountorg condition is added, so every audited, enabled cost center
     * qualifies.
     */
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for (ComboItem comboItem : accountOrgs) {
            ids.add(Long.valueOf(comboItem.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        // Returns null, not an empty list, when no cost center matches.
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            // Duplicates are skipped so each id appears once, in load order.
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    /**
     * manuorg is shown only when org is set and OrgHelper reports multi-factory enabled for that
     * org; in every other case it is hidden.
     */
    private void changManuorgStatus() {

        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null) {
            if (OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
                this.getView().setVisible(true, new String[]{"manuorg"});
                return;
            }
        }
        this.getView().setVisible(false, new String[]{"manuorg"});
    }


    /**
     * Returns ids of work centers mapped to the cost center by mapping records in force now with
     * source type mpdm_workcentre; the list is empty, never null, when none match.
     */
    private List<Long> getWorkCenter(Long costCenter) {
        List<Long> list = new ArrayList<>(10);
        Date now = new Date();
        QFilter qFilter = new QFilter("costcenter", "=", costCenter);
        qFilter.and("effectdate", "<=", now);
        qFilter.and("expdate", ">", now);
        qFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_costcentersourcemap",
                "entryentity.sourcedata as workcenter", new QFilter[]{qFilter});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(r -> list.add(r.getLong("workcenter")));
        }
        return list;
    }

}
