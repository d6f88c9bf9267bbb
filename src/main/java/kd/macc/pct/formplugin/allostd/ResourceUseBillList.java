/*
 * List plugin for resource-use collection bills that scopes the list and its filter lookups by the
 * accounting org, cost account, cost center and production org kept in the page cache. Filter
 * setup caches the enabled cost centers and clears the multi-selection, a filter search stores the
 * cost centers picked, and the system import reads both to decide which cost centers to import.
 * The import checks rules and schemes, then runs in a progress task that writes its response into
 * the page cache. The close callback reads that response, and a confirm reply can open the
 * resulting collection report. Other toolbar actions trace source bills, open reports and show
 * collection configs.
 */
package kd.macc.pct.formplugin.allostd;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 资源耗用量归集单
 */
public class ResourceUseBillList extends BaseOrgAndCostAccountListPlugin {

    /**
     * Page cache key under which filterContainerInit stores, as JSON, the set of enabled cost
     * center ids found for the current org scope.
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
    private static final String IMPORT_RESULT = "importResult";

    /**
     * Hands the book date held in the page cache to the bill form being opened, so the new or
     * edited bill sees the same date as the list; if nothing is cached under "bookdate", the
     * custom parameter is null.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        String bookDate = this.getPageCache().get("bookdate");
        bsp.setCustomParam("bookdate", bookDate);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //非通用成本账簿时，重置组织与成本账簿的过滤条件
        List<Object> orgCache = this.getOrgCache();
        // The first cached accounting org is used; a null or empty org cache falls back to "0"
        // rather than null.
        String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        // An absent cost account in the page cache becomes 0, which skips the reset below.
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        // Only a non-zero cost account that is not a common cost account has its org and cost
        // account conditions rebuilt by GroupCostHelper, replacing the base class's conditions in
        // the same filter list.
        if (costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);
        }
        // The cost center and production org conditions come from base class helpers and are
        // appended only when they return a filter.
        QFilter costCenterFilter = this.getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }

        QFilter manuOrgFilter = this.getManuOrgQFilter();
        if (manuOrgFilter != null) {
            e.getQFilters().add(manuOrgFilter);
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The page cache "org" entry is a JSON array of org ids; only its first element drives the
        // lookups below.
        String accountOrgId = this.getPageCache().get("org");
        //成本中心
        if (fieldName.startsWith("costcenter")) {
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                // The array is parsed as strings here; if it is empty the org id stays 0.
                List<String> orgIds = (List<String>) SerializationUtils.fromJsonString(accountOrgId, List.class);
                long orgId = 0L;
                if (!CadEmptyUtils.isEmpty(orgIds)) {
                    orgId = Long.parseLong(orgIds.get(0));
                }
                // Cost centers offered in the F7 lookup are restricted to the accounting org, this
                // app and this bill entity, and must also be enabled.
                args.getQfilters().add(CostCenterHelper.getCostCenterFilter(orgId, null,
                        this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                args.getQfilters().add(new QFilter("enable", "=", "1"));
            } else {
                // With no accounting org cached, the always-false condition makes the cost center
                // lookup return no rows at all.
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }

        //生产组织
        if (fieldName.startsWith("manuorg")) {
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                List<Object> accOrgIds = (List<Object>) SerializationUtils.fromJsonString(accountOrgId, List.class);
                // Elements may come back as numbers or strings, so each is turned into text before
                // parsing; an empty array gives 0.
                long accOrgId = CadEmptyUtils.isEmpty(accOrgIds) ? 0L : Long.parseLong(String.valueOf(accOrgIds.get(0)));
                // Production orgs are limited to those the user holds permission on under the
                // accounting org; with no accounting org cached, no extra condition is added.
                List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accOrgId,
                        this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
            }
        }
    }


    /**
     * Cancels the new and import buttons before they run when the accounting org or cost account
     * is missing, showing a tip instead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                List<Object> orgCache = this.getOrgCache();
                // The org falls back to "0" when the cache is null or empty, so acctOrgId is never
                // null here.
                String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                String costAccountId = this.getPageCache().get("costaccount");
                this.getPageCache().get("costcenter");
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillList_0", "macc-pct", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillList_1", "macc-pct", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // Both import buttons share the same org and cost account checks as the new button.
            case "importdata":
            case "sysimportcover":
                orgCache = this.getOrgCache();
                acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                costAccountId = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillList_0", "macc-pct", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillList_1", "macc-pct", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * After a filter search, stores the cost center ids chosen under "costcenter.id" as JSON in
     * "multiselectcostcenters", which importSysDataToBill reads to pick the cost centers to
     * import.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        List<Object> orgCache = this.getOrgCache();
        String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        // Nothing is stored when the org string is empty, so the previous value in the cache
        // stays.
        if (!CadEmptyUtils.isEmpty(org)) {
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", Long.parseLong(org));
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    /**
     * Builds the set of enabled cost centers the filter may use and caches it, then resets the
     * multi-selection to an empty list so no earlier search choice carries into a later import.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<Object> orgCache = this.getOrgCache();
        String orgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        QFilter filter;
        //核算组织为空，则可选择有权限内全部核算组织的成本中心
        if (!StringUtils.isEmpty(orgId)) {
            String manuOrgId = getFirst(this.getManuOrgCache());
            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
        } else {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only id and name are queried, and only enabled cost centers are kept; a null or empty
        // result leaves the set empty.
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter});
        Set<Long> costCenterSet = new HashSet(10);
        if (!CollectionUtils.isEmpty(ccs)) {
            ccs.forEach((cc) -> {
                costCenterSet.add(cc.getLong("id"));
            });
        }
        this.getPageCache().put(PAGECACHE_COSTCENTERSET, JSON.toJSONString(costCenterSet));
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * Dispatches the toolbar actions; the system import first checks the add permission for
     * pct_resourceuse on the first cached accounting org.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case "sysimportcover":
                //校验是否有新增权限
                List<Object> orgCache = this.getOrgCache();
                String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                // The permission item id is passed as given; a failed check shows an error and
                // stops before any import work starts.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), acctOrgId,
                        false, this.getView().getFormShowParameter().getAppId(), "pct_resourceuse", "47156aff000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“资源耗用量归集”的“新增”权限，请联系管理员。", "ResourceUseBillList_2", "macc-pct", new Object[0]));
                    return;
                }
                this.importSysDataToBill();
                break;
            case "searchup":
                this.searchUpBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
                break;
        }
    }

    /**
     * Opens the collection config for the selected rows; with no row selected it returns silently.
     */
    private void searchConfig() {
        //获取选中行
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "pct_resourceuse", this.getView());
    }

    private void viewColReport() {
        // Opens the collection report list filtered by this app, the first cached accounting org
        // and the resource-use collect object.
        ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);

        List<Object> orgCache = this.getOrgCache();
        String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";

        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.RESOURCE_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告", "ResourceUseBillList_3", "macc-pct", new Object[0]));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Traces each selected bill to its source bills, grouped by source bill type; if no selected
     * bill has a source bill id, a tip explains that up-search is not possible.
     */
    private void searchUpBill() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() > 0) {
            Object[] primaryKeys = rows.getPrimaryKeyValues();
            Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "ResourceUseBillList_4", "macc-pct", new Object[0]));
                return;
            }
            //根据srcbilltype来查询对应的源单
            for(Map.Entry<String,List<Object>> probill : probillEntryIdMap.entrySet()){
                String source = probill.getKey();
                switch (source){
                    // Type "0" stands for rows without a source bill type: the ids are tried
                    // against six fixed report entities, and each entity is shown only if some ids
                    // exist there.
                    case "0":
                        //兼容原始数据来源是内部系统的情况
                        QFilter[] srcBillIdQf = new QFilter[] {new QFilter("id", "in", probill.getValue())};
                        showSearchBill("sfc_processreportbill",srcBillIdQf);
                        showSearchBill("sfc_reportresource_adjust",srcBillIdQf);
                        showSearchBill("pom_mftorderreport",srcBillIdQf);
                        showSearchBill("om_processreport",srcBillIdQf);
                        showSearchBill("prop_processreportbill",srcBillIdQf);
                        showSearchBill("prop_mftorderreport",srcBillIdQf);
                        // The continue keeps the default branch from also running for type "0".
                        continue;
                    default:
                        // 查询其他来源单据
                        SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(),null);
                }
            }
        }
    }

    /**
     * Maps source bill type to source bill ids for the given bill ids, keeping only rows whose
     * srcbillid is above 0; a null or empty type becomes "0". For example, rows (1, 100, null) and
     * (2, 200, "X") give {"0": [100], "X": [200]}, and no matching rows give an empty map.
     */
    private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("srcbillid", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query("pct_resourceuse", "id,srcbillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            String srcbilltype ="0";
            if (row.get("srcbilltype") != null && !(CadEmptyUtils.isEmpty(row.getString("srcbilltype"))) ) {
                srcbilltype = row.getString("srcbilltype");
            }
            probillEntryIdMap.computeIfAbsent(srcbilltype, p -> {
                return new ArrayList(10);
            }).add(row.getLong("srcbillid"));
        }
        return probillEntryIdMap;
    }


    /**
     * Queries the entity with the shared id filter and opens a bill or list only when at least one
     * id exists there, so entities that hold none of the ids are skipped quietly.
     */
    private void showSearchBill(String entity,QFilter[] srcBillIdQf){
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if(!srcBillIds.isEmpty()){
            SrcBillShowerUtils.showSearchUpBillOrList(this.getView(),entity,DynamicObjectHelper.getFieldList(srcBillIds, "id"),null);
        }
    }


    /**
     * Checks the import preconditions, works out the cost centers to import, then starts the
     * import in a progress task whose result goes to the page cache for closedCallBack.
     */
    private void importSysDataToBill() {
        List<Object> orgCache = this.getOrgCache();
        String orgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
        String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
        List<Long> costCenters = new ArrayList(10);
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillList_0", "macc-pct", new Object[0]));
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillList_1", "macc-pct", new Object[0]));
            return;
        }
        // A group or corporate group cost account that also eliminates price skips both the cost
        // object rule check and the collection scheme check below.
        Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId))) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));

        // Holds the cost centers chosen by the last filter search; filterContainerInit resets it
        // to an empty list.
        List<Long> costCenterMultiSelect = (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);

        // Only a multi-selection of two or more is used as is; exactly one selected id, say [5],
        // falls through to the single cached cost center, and when that is empty too, to every
        // cost center in the combo list for the org and the first production org.
        if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
            costCenters.addAll(costCenterMultiSelect);
        } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
            costCenters.add(Long.parseLong(costCenterId));
        } else {
            String manuOrgId = getFirst(this.getManuOrgCache());
            List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
            if (!CadEmptyUtils.isEmpty(comboItems)) {
                comboItems.forEach((p) -> {
                    costCenters.add(Long.parseLong(p.getValue()));
                });
            }
        }

        //1、校验成本中心的权限
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                Collections.singletonList(Long.parseLong(orgId)),
                Sets.newHashSet(costCenters), "pct_resourceuse", this.getView().getFormShowParameter().getAppId());

        //2、获取核算对象规则
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(orgId), Long.parseLong(costAccountId),
                enableCostCenters, this.getView().getFormShowParameter().getAppId());
        // Without any cost object rule for the permitted cost centers, the import stops here
        // unless the account eliminates price.
        if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceUseBillList_5", "macc-pct", new Object[0]));
            return;
        }

        //3、获取归集方案，依据组织、成本中心看成本对象有无归集的配置
        if (!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), enableCostCenters, objRules);
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId),
                    Long.parseLong(costAccountId), calDimensionIds, "pct_resourceuse", this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的资源耗用量归集方案。", "ResourceUseBillList_6", "macc-pct", new Object[0]));
                return;
            }
        }

        //4、启动异步任务进度条
        String progressId = UUID.randomUUID().toString();
        // The same progressId ties the progress dialog to the import service; when the dialog
        // closes, the "importResult" callback fires closedCallBack.
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "ResourceUseBillList_7", "macc-pct", new Object[0]),
                () -> {
                    // The map starts empty so that a failed import still writes a JSON response
                    // for the callback to read.
                    Map<String, String> responseInfo = new HashMap(2);
                    try {
                        // 5、调用导入方法
                        responseInfo = ResourceUseServiceHelper.importResourceUse(null, Long.parseLong(orgId), Long.parseLong(costAccountId), enableCostCenters, null, this.getView().getFormShowParameter().getAppId(), progressId);
                    } catch (NumberFormatException e) {
                        MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s", "ResourceUseBillList_8", "macc-pct", new Object[0]), e.toString()), responseInfo);
                        ProgressHelper.showError(progressId, e.getMessage());
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                    // The serialized response is the only channel from the task to closedCallBack
                    // and confirmCallBack.
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * Hides the loading mask on every callback; for an import result with no cached response,
     * nothing is shown.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "importResult":
                BillList billList = getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = (Map) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A response of type "confirm" refreshes the list and asks whether to open the
                // report, with the answer handled in confirmCallBack; every other response is
                // shown as a message and the list refreshed.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                    return;
                }

                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;
        }

    }

    /**
     * Opens the collection report only when the user answers Yes to the "showReport" confirm,
     * taking its id from the same cached import response.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            if ("showReport".equals(callBackId)) {
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = (Map) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                this.showColReport(responseInfo.get("colReportId"));
            }

        }
    }

    /**
     * Opens one collection report bill by id in a new main tab, titled as the resource-use
     * collection report.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告", "ResourceUseBillList_3", "macc-pct", new Object[0]));

        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When AppIdHelper.isSCA reports true for this view, the new, import and import-details
        // buttons are hidden before data binding.
        if (AppIdHelper.isSCA(getView())) {
            this.getView().setVisible(false, new String[]{"tblnew", "importdata", "importdetails"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    /**
     * Pins the cost center, production org, bill number and resource name columns, matched by each
     * column's text form, so they stay fixed while the user scrolls sideways.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        Set<String> hiddenKeys = new HashSet(3);
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costcenter.number":
                case "costcenter.name":
                case "manuorg.number":
                case "manuorg.name":
                case "billno":
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }

        if (!CadEmptyUtils.isEmpty(hiddenKeys)) {
            ListViewUtils.hiddenListColumn(o, hiddenKeys);
        }

    }
}
