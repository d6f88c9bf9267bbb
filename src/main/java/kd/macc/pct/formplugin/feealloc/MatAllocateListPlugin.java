/*
 * Drives a list page of material cost collection bills: it filters the list, imports bills in a
 * background task, opens the import and allocation reports, and traces bills back to their source
 * bills. Page-cache keys tie the steps together: "org", "costaccount", "period" and
 * "costCenterIds" feed the import and report actions, and the import task writes "responseInfo"
 * for the close and confirm callbacks to read. Two flags, set when new data is created, make the
 * home-page filter defaults and the passed-in filter apply once only. Before an operation runs,
 * voucher generation is checked against allocation status; after it runs, the list is refreshed
 * and the result is reported.
 */
package kd.macc.pct.formplugin.feealloc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class MatAllocateListPlugin extends BaseOrgAndCostAccountListPlugin{
    /**
     * One shared logger for all instances, used when reading link-query ids and cached cost-center
     * ids fails.
     */
    private static final Log logger = LogFactory.getLog(MatAllocateListPlugin.class);
    /**
     * Set in afterCreateNewData and cleared by filterContainerInit after the home-page defaults
     * are applied, so later filter-container rebuilds keep what the user chose.
     */
    private boolean isFirstInitFilterByMainPage = false;
    /**
     * Set in afterCreateNewData and cleared by setFilter once the "otherFilter" parameter has been
     * added, so later refreshes don't add it again.
     */
    private boolean isfirstSetFilterByMainPage = false;
    /**
     * Action id of the import progress dialog's close callback; closedCallBack matches on this
     * value.
     */
    private static final String closeBack_importResult = "importResult";
    
    public MatAllocateListPlugin() {
    	// Sets the base class's isCostAccountDef flag to false before any of the base lifecycle
    	// hooks run.
    	super.isCostAccountDef = Boolean.FALSE;
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
    	// The base filters are added first, so the scan below also sees any cost-account or org
    	// filter the base class added.
    	super.setFilter(e);
    	boolean linkQuery = false;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A link query is one opened with preset primary keys; it must not get the empty-account
        // guard below. If the show parameter is not a list parameter, the cast fails, the error is
        // logged and linkQuery stays false.
        try {
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter)formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        } catch (Exception ex) {
            logger.error("getLinkQueryPkIdCollection error ->{}", ex.getMessage());
        }
        boolean hasAccount = false;
        // Any filter on cost account id, cost account name or org id counts as a user choice, and
        // the scan stops at the first one.
        for(QFilter filter : e.getQFilters()){
        	 if ("costaccount.id".equals(filter.getProperty())
        			 || "costaccount.name".equals(filter.getProperty())
        			 || "org.id".equals(filter.getProperty())	) {
        		 hasAccount = true;
        		 break;
        	 }
        }
        String source = (String)formShowParameter.getCustomParam("source");
        // With no such choice, and when the page was not opened by a link query or a "HyperLink"
        // source, the app check adds costaccount = 0. That limits the list to rows whose cost
        // account id is 0 until the user picks an account or org.
        if(!hasAccount && !linkQuery && !StringUtils.equals("HyperLink", source) && AppIdHelper.isMacc(getView())) {
            e.getQFilters().add(new QFilter("costaccount", "=", 0L));
        }
        if(StringUtils.equals("HyperLink",source)){
            // Only the first setFilter after new data is created applies the caller's filter; it
            // arrives in "otherFilter" as a serialized QFilter and is rebuilt with
            // fromSerializedString.
            if(isfirstSetFilterByMainPage){
                Map<String,Object> paramMap = formShowParameter.getCustomParams();
                String filterStr = (String) paramMap.get("otherFilter");
                if(StringUtils.isNotBlank(filterStr)){
                    //把传递过来的filter转码
                    QFilter filter = QFilter.fromSerializedString(filterStr);
                    e.getQFilters().add(filter);
                }
                isfirstSetFilterByMainPage= false;
            }

        }
    }
    
    /**
     * True only when the caller passed "GardHomePlugin" as the "source" custom parameter; this
     * gates the home-page filter defaults.
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        return "GardHomePlugin".equals(paramMap.get("source")) ;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Arms both one-shot flags, so the next filterContainerInit and setFilter calls apply the
        // caller's parameters.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String,Object> paramMap = formShowParameter.getCustomParams();
        // Defaults come from the caller's parameters only when the page comes from the home page,
        // and only on the first build after new data is created.
        if(isMatchCondition(paramMap)){
            if(isFirstInitFilterByMainPage){
                mainPageFilterInit(filterColumns,paramMap);
                isFirstInitFilterByMainPage = false;
            }
        }
    }
    /**
     * Each common filter column is cast to CommonFilterColumn. Columns for cost account name, org
     * id and alloc status take defaults from the matching parameter when it is present; every
     * other column, including one whose parameter is missing, has its default cleared. The loop
     * runs from the last column to the first.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        for (int i = filterColumns.size() - 1; i >= 0 ; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn)filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            // The cost account combo is refilled from the accounts of the passed "org" parameter
            // before the default is set, so the passed account id is one of the items on offer.
            if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
                List<Object> orgIdList = new ArrayList();
                orgIdList.add(paramMap.get("org"));
                List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
                schemeFilterColumn.setComboItems(comboItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
                // Caching the account id lets doImport and viewAllocReport use it before the user
                // touches the filter.
                this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());// 过滤成本账簿
            } else  if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get(("org")).toString());
            } else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
                // "allocstatus" arrives as a JSON array text, for example ["A","B"], and becomes a
                // multi-value default.
                List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(),String.class);
                schemeFilterColumn.setDefaultValues(parseArray.toArray());
            } else {
                schemeFilterColumn.setDefaultValue((String)null);
            }
        }
    }

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String itemKey = e.getItemKey();
		// Setting the event to cancelled stops the click before itemClick runs, so each import
		// check here must pass before doImport is reached.
		switch (itemKey) {
		case "importcollc":
            // The permission is checked against the raw "org" page-cache value for the bill form
            // "pct_matalloc"; without it an error notification is shown and the import is
            // cancelled.
            if(!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), getPageCache().get("org"), true, "pct", "pct_matalloc", "47156aff000000ac")){
                getView().showErrorNotification(ResManager.loadKDString("无“物料费用归集”的“新增”权限，请联系管理员。", "MatAllocateListPlugin_0", "macc-pct", new Object[0]));
                e.setCancel(true);
                return;
            }
			List<Object> orgIds = getOrgCache();
			// The first cached org id is used, or 0 when no org list is cached.
			Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
			if (!isExistCostAccount(orgId)) {
				e.setCancel(true);
				return;
			}
			break;
		case "tbldel":
            BillList billist = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection rows = billist.getSelectedRows();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            break;
		case "bar_allocate":
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            break;
		case "colreport":
			// The report buttons open their forms here, in the before-click hook, and nothing is
			// done for them in itemClick.
			viewColReport();
            break;
        case "allocreport":
        	viewAllocReport();
            break;
        default:
            break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "importcollc":
            // The import reaches this point only when beforeItemClick did not cancel the click.
            doImport();
            break;
        default:
            break;
		}
	}
	
	
	/**
	 * Asks StartCostHelper for the org's cost accounts in the current app. When there are none, a
	 * tip is shown and false is returned, so the caller cancels the click.
	 */
	private boolean isExistCostAccount(Long orgId) {
		List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(orgId,
				null, AppIdHelper.getCurAppNum(this.getView()));
		if (costAccountItems.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下没有成本账簿。", "MatAllocateListPlugin_2", "macc-pct", new Object[0]));
			return false;
		}
		return true;
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        String responseInfoStr = null;
        Map<String, String> responseInfo = null;
        // Callback ids: "delete" runs the delete operation only on Yes; "showReport" comes from
        // the import-result confirm box that closedCallBack shows.
        switch(callBackId) {
        case "delete":
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.getView().invokeOperation("delete", OperateOption.create());
            }
            break;
        case "showReport":
            // Cancel leaves the box without opening anything; any other result opens the
            // collection report named in the cached import response.
            if (MessageBoxResult.Cancel.equals(e.getResult())) {
                break;
            }
        	responseInfoStr = this.getPageCache().get("responseInfo");
            if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                return;
            }
	
	        // The cached response is the JSON map written by the import task; its "colReportId"
	        // entry names the report bill to open.
	        responseInfo = (Map)SerializationUtils.fromJsonString(responseInfoStr, Map.class);
        	showColReport(responseInfo.get("colReportId"));
            break;
        default:
            break;
        }
    }
	
	/**
	 * Opens the "cad_colreport" bill form in a new main tab and passes the report id as the "id"
	 * custom parameter.
	 */
	private void showColReport(String colReportId) {
		BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("物料费用归集报告", "MatAllocateListPlugin_3", "macc-pct", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
	}
	
	/**
	 * Builds two filters for the selected rows: primary key in the selection, and allocation
	 * status equal to the allocated value. The id list starts at capacity 10 and grows as needed.
	 */
	private QFilter[] getAllocQF(ListSelectedRowCollection rows) {
		List<Object> idList = new ArrayList<Object>(10);
        for(ListSelectedRow row : rows) {
            idList.add(row.getPrimaryKeyValue());
        }

        QFilter idQF = new QFilter("id", "in", idList);
        QFilter allocStatusQF = new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
		return new QFilter[]{idQF, allocStatusQF};
	}
	
	
	
	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        BillList billList = null;
        String responseInfoStr = null;
        Map<String, String> responseInfo = null;
        switch(actionId) {
        // The import progress dialog has closed; the task stored its result in the page cache
        // before closing.
        case closeBack_importResult :
        	billList = (BillList)this.getControl("billlistap");
            responseInfoStr = this.getPageCache().get("responseInfo");
            if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                return;
            }
	
	        responseInfo = (Map)SerializationUtils.fromJsonString(responseInfoStr, Map.class);
	        // A "confirm" result first refreshes the list, then asks with OK/Cancel whether to
	        // open the report; the answer comes back to confirmCallBack as "showReport". Any other
	        // result type is shown by MsgUtils, which also refreshes the list.
	        if ("confirm".equals(responseInfo.get("type"))) {
	        	billList.refresh();
	        	this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
	        } else {
	        	MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
	        }
	        // The "extensionpoint" operation runs after the result is shown, whatever the result
	        // type.
	        this.getView().invokeOperation("extensionpoint");
            break;
        default:
            break;
        }
    }
	
	
	/**
	 * Checks run in order and each failure shows a tip and stops: org, cost account id, account
	 * record, current period, the cached period, existing vouchers, rules and collection schemes.
	 * Only then does the import start in a progress task, whose result reaches closedCallBack
	 * through the page cache.
	 */
	private void doImport() {
		Long org = 0L;
		// The "org" cache entry is a JSON list whose first item is read as a String; an absent
		// entry or empty list leaves org at 0, which fails the empty check below.
		if(!StringUtils.isEmpty(getPageCache().get("org"))){
			List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(getPageCache().get("org"), List.class);
			if(!CadEmptyUtils.isEmpty(orgList)) {
				org = Long.parseLong((String)orgList.get(0));
			}
		} 	
		String manuOrgId = getFirst(getManuOrgCache());
		Long manuorg  = CadEmptyUtils.isEmpty(manuOrgId) ?0L: Long.parseLong(manuOrgId);
		// The cost account id comes only from the page cache, so it must have been set by the
		// filter or by mainPageFilterInit.
		Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get("costaccount")) ?0L: Long.parseLong(getPageCache().get("costaccount"));
		if(CadEmptyUtils.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "MatAllocateListPlugin_5", "macc-pct", new Object[0]));
            return;
		}
		if(CadEmptyUtils.isEmpty(costAccountId)) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "MatAllocateListPlugin_6", "macc-pct", new Object[0]));
            return;
		}
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "number,name,calpolicy,costtype", new QFilter[]{new QFilter("id", "=", costAccountId)});
		if(costAccount == null) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "MatAllocateListPlugin_6", "macc-pct", new Object[0]));
            return;			
		}
		// Imports always target the account's current period; 0 means it could not be determined.
		long curPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        if(curPeriodId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前期间失败。", "MatAllocateListPlugin_7", "macc-pct", new Object[0]));
            return;
        }
        String periodId = getPageCache().get("period");
        // When a period is cached, it must equal the current one. For example, a cached "1001"
        // with current period 1002 stops the import.
        if(StringUtils.isNotEmpty(periodId)) {
	        if (!periodId.equals(String.valueOf(curPeriodId))) {
	            this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MatAllocateListPlugin_8", "macc-pct", new Object[0]));
	            return;
	        }
        }
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", curPeriodId);
        // An existing pct_matalloc bill with a generated voucher for this org, account and period
        // blocks the import; the message names the account.
        filter.and("creatvoucher", "=", true);
        if (QueryServiceHelper.exists("pct_matalloc", filter.toArray())) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("成本账簿%s当前期间存在已生成凭证，不允许进行导入。", "MatAllocateListPlugin_9", "macc-pct", new Object[0]), costAccount.getString("name")));
            return;
        }
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
		String costCenterIds = getPageCache().get("costCenterIds");
		Set<Long> costCenterIdSet = null;
		// Cached cost-center ids are used when they parse. A parse failure is logged and leaves
		// the set null, which makes the code below query the cost centers again.
		if (StringUtils.isNotEmpty(costCenterIds)) {
			try{
				costCenterIdSet = (Set<Long>) SerializationUtils.fromJsonString(costCenterIds, Set.class);
			}catch(Exception e) {
				logger.error("材料耗用分配引入-获取成本中心失败：" + costCenterIds);
			}
		}
		// With no cached ids, every enabled cost center that CostCenterHelper's filter allows for
		// the org and app is used.
		if (CadEmptyUtils.isEmpty(costCenterIdSet)) {
			costCenterIdSet = new HashSet<Long>(10);
			QFilter enableFilter = new QFilter("enable", "=", "1");		
			enableFilter.and(CostCenterHelper.getCostCenterFilter(org.longValue(), null, getAppId(), null));
			DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id", enableFilter.toArray());
			for(DynamicObject cc :ccs) {
				costCenterIdSet.add(cc.getLong("id"));
			}
		}
		List<Long> costcenterIds = new ArrayList<Long>(costCenterIdSet);
		// A group or crop-group cost account that uses price elimination skips the rule check and
		// the collection-scheme check below.
		Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(costAccountId)
				|| GroupCostHelper.isCropGroupCostAccount(costAccountId))
				&& GroupCostHelper.isEliminPrice(costAccountId);
	    Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(org, costAccountId, costcenterIds, getAppId());
	    if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
	        this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "MatAllocateListPlugin_10", "macc-pct", new Object[0]));
	        return;
	    }
	    
	    // When collection config schemes are in use, at least one scheme must exist for the
	    // calculation dimensions of these cost centers and rules.
	    if(!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
	    	Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(org, costcenterIds, objRules);
	        List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(org, costAccountId, calDimensionIds, "pct_matalloc", getView().getFormShowParameter().getAppId());
	        if (CadEmptyUtils.isEmpty(collConfigs)) {
	            this.getView().showTipNotification(ResManager.loadKDString("没有可用的物料费用归集方案。", "MatAllocateListPlugin_21", "macc-pct", new Object[0]));
	            return;
	        }
	    }
		Set<Long> manuOrgs = new HashSet<Long>();
		// Manufacturing orgs are passed only when the org runs several factories: the cached
		// manufacturing org if it is positive, otherwise every production org the user has
		// permission for. Otherwise the list stays empty.
		if(enableMulFactory) {
			if (manuorg > 0) {
				manuOrgs.add(manuorg);
			} else {
				List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, "pct_matalloc", getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(manuorgList);
			}
		}
		
		String appNum = getView().getFormShowParameter().getAppId();
		// The lambda runs later in the progress task, so the values it uses are copied into local
		// variables here.
		Long selectOrgId = org;
		String progressId = UUID.randomUUID().toString();
		List<Long> manuOrgIds = new ArrayList<Long>(manuOrgs);
        // The progress id is passed to the import service, and is used to show an error if the
        // import throws.
        ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("导入数据", "MatAllocateListPlugin_12", "macc-pct", new Object[0]), () -> {
            Map<String, String> responseInfo = new HashMap(2);
            try {
            	responseInfo = MatUseServiceHelper.importMatUse(null, selectOrgId, costAccountId, costcenterIds, manuOrgIds, appNum, getBillEntityId(), progressId);
            } catch (Exception e1) {
                // An exception becomes an "error" entry with the message, so closedCallBack always
                // finds a response in the cache.
                MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s", "MatAllocateListPlugin_13", "macc-pct", new Object[0]), e1.toString()), responseInfo);
                ProgressHelper.showError(progressId, e1.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
	}
	
	@Override
	protected String getBillEntityId() {
		// The entity name of the list's data model, passed to the import service as the bill
		// entity.
		return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
	}
	
    /** 
     * 操作操作处理事件
     *
     * @param e
     */
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch(operateKey) {
        	case "generatevoucher":
	            // Voucher generation is cancelled when any selected bill is not in confirmed
	            // allocation status; the tip lists those bill numbers.
	            Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
	            String msg = this.validateStatus(Arrays.asList(primaryKeyValues));
	            if (!CadEmptyUtils.isEmpty(msg)) {
	                this.getView().showTipNotification(msg);
	                e.setCancel(true);
	            }
	            return;
            default:
            	break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList billList = (BillList)this.getControl("billlistap");
        // After allocation the selection is cleared and the list redrawn whether or not the
        // operation succeeded.
        if ("op_allocate".equals(e.getOperateKey())) {
            billList.clearSelection();
            this.getView().updateView("billlistap");
        }
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch(e.getOperateKey()) {
	            case "op_confirm":
	            case "op_unconfirm":
	                billList.clearSelection();
	                this.getView().updateView("billlistap");
	                break;
	            case "op_trackup":
	            	trackUp();
	                break;
                case "generatevoucher" :
                    if (!e.getOperationResult().isSuccess()) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。", "MatAllocateListPlugin_14", "macc-pct", new Object[0]));
                    }
                    break;
	            case "op_allocate":
	                // Allocation can succeed as an operation while some bills stay unallocated, so
	                // the succeeded ids are checked again for unallocated status to pick the
	                // message.
	                QFilter filter = new QFilter("id", "in", e.getOperationResult().getSuccessPkIds());
	                filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
	                if (QueryServiceHelper.exists("pct_matalloc", filter.toArray())) {
	                    this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成，存在分配失败的单据，请查看分配报告。", "MatAllocateListPlugin_15", "macc-pct", new Object[0]));
	                } else {
	                    this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成。", "MatAllocateListPlugin_16", "macc-pct", new Object[0]));
	                }
	                return;
                default:
                	break;
            }
            
        } else {
            // A failed confirm or unconfirm also clears the selection and redraws the list, so
            // stale rows are not left selected.
            if (e.getOperateKey() != null) {
                if ("op_confirm".equals(e.getOperateKey()) || "op_unconfirm".equals(e.getOperateKey())) {
                    billList.clearSelection();
                    this.getView().updateView("billlistap");
                }

            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();

        // The column whose string form is "billno" is pinned as fixed.
        for (IListColumn column : listColumns) {
            if (column.toString().equals("billno")) {
                column.setFixed(Boolean.TRUE);
            }
        }

    }
    
    /**
     * Opens the "cad_colreport" list filtered by the app number, the first cached org (0 when none
     * is cached) and the material-allocation collect object.
     */
    private void viewColReport() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        List<Object> orgIds = getOrgCache();
        Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
        listShowParameter.setCustomParam("appnum", getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", orgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("物料费用归集引入报告", "MatAllocateListPlugin_17", "macc-pct", new Object[0]));
        this.getView().showForm(listShowParameter);
	}
    
    /**
     * Opens the "cad_allocreport" list in a new tab without filter panels. It passes task name
     * "11" and the org id as strings, and the cost account only when one is cached.
     */
    private void viewAllocReport() {
    	
        List<Object> orgIds = getOrgCache();
        Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
        String costAccoutId = getPageCache().get("costaccount");
        
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);// 是否显示过滤面板
        showParameter.setShowQuickFilter(false); // 是否显示速过滤
        showParameter.getCustomParams().put("taskname", "11");
        showParameter.getCustomParams().put("orgId", String.valueOf(orgId));
		if (!CadEmptyUtils.isEmpty(costAccoutId)) {
			showParameter.getCustomParams().put("accountId", costAccoutId);
		}
        this.getView().showForm(showParameter);
    }
    

	private void trackUp() {
        BillList billList = (BillList)this.getControl("billlistap");
        // Trace-up needs a selection; the bills are grouped by source bill type, and one search-up
        // view is opened for each group.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(CadEmptyUtils.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的数据。", "MatAllocateListPlugin_18", "macc-pct", new Object[0]));
            return;
        }
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        Map<String,List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
        if(CadEmptyUtils.isEmpty(probillEntryIdMap)){
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "MatAllocateListPlugin_19", "macc-pct", new Object[0]));
            return;
        }
        for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                SrcBillShowerUtils.showSearchUpBillOrList(getView(), source, probill.getValue(), null);
        }
    }
	/**
	 * Returns source bill ids grouped by source bill type, for the selected bills with a positive
	 * source bill id. The query reads merged-entry rows, so a bill can add more than one id. Rows
	 * with no source type are skipped.
	 */
	private Map<String,List<Object>> getProbillEntryIds(Object[] objIds) {
		Map<String,List<Object>> probillEntryIdMap = new HashMap(10);
        QFilter filter = new QFilter("id", "in", objIds);
		filter.and(new QFilter("sourcebillid", ">", 0L));
		this.getView().getFormShowParameter().getAppId();
		DynamicObjectCollection rows = QueryServiceHelper.query(
                "pct_matalloc",
                "id,sourcebillid,srcbilltype,srcmergeentry.msourcebillid msourcebillid",
				new QFilter[]{filter});
		if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
		for (DynamicObject row : rows) {
            String srcbilltype = row.getString("srcbilltype");
			if (StringUtils.isEmpty(srcbilltype)) {
                continue;
            }
			// The merged entry's source id takes priority, and the header sourcebillid is the
			// fallback. For example, msourcebillid 0 and sourcebillid 55 with type X add 55 to X's
			// list; a row where both are empty is dropped.
			Long sourcebillid = row.getLong("msourcebillid");
            if (CadEmptyUtils.isEmpty(sourcebillid))
				sourcebillid = row.getLong("sourcebillid");
            if (CadEmptyUtils.isEmpty(sourcebillid))
                continue;
			probillEntryIdMap.computeIfAbsent(srcbilltype, (p) -> new ArrayList(10)).add(sourcebillid);
        }
        return probillEntryIdMap;
    }
    /**
     * Reads billno and allocstatus for the given ids, and collects the numbers of bills whose
     * status is not confirmed. It returns an empty string when all are confirmed, or when no rows
     * match.
     */
    private String validateStatus(List<Object> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("validateStatus", "pct_matalloc", "billno,allocstatus", new QFilter[]{filter}, null);
        Set<String> notConfirmBills = new HashSet<>(10);

        try {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                String billno = row.getString("billno");
                String allocstatus = row.getString("allocstatus");
                if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocstatus)) {
                    notConfirmBills.add(billno);
                }
            }
        } finally {
            // The DataSet is closed in finally, so it is released even when reading a row throws.
            dataSet.close();
        }

        if (CadEmptyUtils.isEmpty(notConfirmBills)) {
            return "";
        } else {
        	 String msg = ResManager.loadKDString("单据“%s”的分配状态不是已确认状态，不能生成凭证。",  "MatAllocateListPlugin_20", "macc-pct", new Object[0]);
            // The bill numbers are joined with "、"; for example, bills A and B give "A、B" inside
            // the message, in HashSet order.
            return String.format(msg, String.join("、", notConfirmBills));
        }
    }
}
