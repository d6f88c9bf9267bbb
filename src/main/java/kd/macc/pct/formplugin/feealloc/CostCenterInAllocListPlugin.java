/*
 * Runs the list page for cost-center-internal fee allocation bills ("pct_costcenterinalloc"). It
 * sets sort order and permission filters, fills filter defaults when the page is opened from the
 * home page, and drives import and allocation as background progress tasks. Import starts in
 * beforeItemClick, which takes a per-cost-account mutex and checks permission. doSearchImport then
 * vets the existing bills and may ask the user to confirm, and doImport runs the import. Each task
 * leaves its result in the page cache under "importresponseInfo"/"importDto" or
 * "responseInfo"/"selectAllocIds" for closedCallBack, which shows notices, auto-confirms bills and
 * refreshes. Two flags armed in afterCreateNewData make the home-page defaults and the hyperlink
 * filter apply only once.
 */
package kd.macc.pct.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.pct.business.feealloc.MfgAllocService;
import kd.macc.pct.common.constants.AllocResultEnum;

/**
 * 项目成本-成本中心内费用分配 列表插件
 */
public class CostCenterInAllocListPlugin extends MfgAllocBaseListPlugin {
    private static final Log logger = LogFactory.getLog(CostCenterInAllocListPlugin.class);
    /**
     * Armed in afterCreateNewData and cleared after filterContainerInit first applies the
     * home-page defaults, so later rebuilds of the filter container leave the user's choices
     * alone.
     */
    private boolean isFirstInitFilterByMainPage = false;// 控制初始化过滤条件只执行一次
    /**
     * Same one-shot pattern for setFilter: the hyperlink's "otherFilter" is appended only on the
     * first setFilter after the page is created.
     */
    private boolean isfirstSetFilterByMainPage =false;//只在第一次从主页跳转执行一次
    /**
     * Callback id passed to showConfirm in doSearchImport and matched again in confirmCallBack;
     * both sides must use this same value.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key that holds the import parameters as JSON while the confirm box is open, so
     * confirmCallBack can rebuild them after the user answers.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList billlist = (BillList)e.getSource();
        if("comexpentry".equals(billlist.getEntryEntity())){
            e.setOrderBy("period desc,billno asc,comexpentry.srcexpenseitem.number asc");//默认（分录上属性）事项大类编码升序
        }else {
            e.setOrderBy("period desc,billno asc");//默认分配单编码升序，期间倒序
        }

        //通过超链接跳转时，追加传入的过滤条件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("source");
        // Both conditions are needed: the caller passed source "HyperLink", and this is the first
        // setFilter since creation. The serialized QFilter is appended and the flag is cleared, so
        // later setFilter calls skip it.
        if (StringUtils.equals("HyperLink",source) && isfirstSetFilterByMainPage){
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            String filterStr = (String) paramMap.get("otherFilter");
            if (StringUtils.isNotBlank(filterStr)){
                QFilter filter= QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
        }

        // The account filter is reset only when an org is selected and the cached cost account is
        // a non-zero id that is not a common cost account. A blank cache entry becomes 0L and
        // skips it.
        Long orgId= getSelectOrgId(ORG_FIELD);//核算组织
        if(orgId !=null){
            //权限过滤
            Long costAccountId= CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD))?0L:Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));   //成本账簿
            if(costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)){
                GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(),ORG_FIELD,orgId,COSTACCOUNT_FIELD,costAccountId);
            }
        }

        // 不使用主组织过滤
        e.setMainOrgQFilter(null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Arms both one-shot flags. filterContainerInit and setFilter each clear their own flag
        // after first use.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage =true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // 从主页跳转过来
        if(isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        }
    }

    /**
     * 从主页跳转过来，列表初始化过滤条件设置
     * @param filterColumns
     * @param paramMap
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap){
        // Each common filter column takes a default from the home-page params. The cost account
        // column gets combo items limited to the passed org and the passed account as default, and
        // that account is also cached under "costaccount". The org column defaults to the passed
        // org, allocstatus takes several defaults, and any other column has its default cleared.
        for(int i=0;i<filterColumns.size();i++){
            FilterColumn filterColumn = filterColumns.get(i);
            // The cast requires every common filter column to be a CommonFilterColumn; any other
            // type throws ClassCastException.
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount")!=null){
                List<Object> orgIdList = new ArrayList<>();
                orgIdList.add(paramMap.get("org"));
                List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
                schemeFilterColumn.setComboItems(comboItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
                getPageCache().put("costaccount", paramMap.get("costaccount").toString());

            }else if("org.name".equals(schemeFilterColumnName) && paramMap.get("org")!=null){
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());

            }else if("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus")!=null){

                // The param is a JSON string array. For example, ["x","y"] yields two default
                // values, x and y.
                List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
                schemeFilterColumn.setDefaultValues(parseArray.toArray());

            }else {
                // Period combo items are reloaded only if a cost account is already cached. For
                // values from this call, that needs the cost account column to come earlier in the
                // column list.
                if("period.name".equals(schemeFilterColumnName) && getPageCache().get("costaccount")!=null){
                    List<ComboItem> pcomboItems = getPeriodComboItemsByLast(Long.valueOf(getPageCache().get("costaccount")));
                    schemeFilterColumn.setComboItems(pcomboItems);
                }
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    // 判断是否为从主页跳转过来
    private boolean isMatchCondition(Map<String, Object> paramMap){
        // A missing or different source returns false, so ordinary opens keep their saved filter
        // defaults.
        return "GardHomePlugin".equals(paramMap.get("source"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opertionKey = evt.getOperationKey();
        // Both handled keys cancel the default item action and run their own flow; other keys pass
        // through untouched.
        switch (opertionKey){
            case "importalloc":
                evt.setCancel(true);
                if(CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostCenterInAllocListPlugin_1", "macc-pct", new Object[0]));
                    return;
                }
                // The cached cost account must be non-empty because Long.valueOf parses it
                // directly.
                Long costAccountId= Long.valueOf(getPageCache().get("costaccount"));
                // Takes the exclusive import mutex for this cost account; a non-empty return is
                // the error text and stops the flow. The lock stays held into doSearchImport. Its
                // reject branches release it, and so does the "No" answer in confirmCallBack.
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcoinnerimport",costAccountId);
                if(StringUtils.isNotEmpty(lockErrStr)){
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }
                // A null from getPageImportDto ends the flow, after releasing the lock taken just
                // above.
                MfgFeeAllocImportParam importDto = this.getPageImportDto();//获取引入条件
                if (importDto==null){
                    SimpleMutexHelper.releaseXMutex("pctcoinnerimport",costAccountId+"pctcoinnerimport");
                    return;

                }
                //权限校验
                if(!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(importDto.getOrg()), false, importDto.getAppnum(), "pct_costcenterinalloc",
                        "47156aff000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("无“成本中心内费用分配”的“新增”权限，请联系管理员。", "CostCenterInAllocListPlugin_2", "macc-pct", new Object[0]));
                    SimpleMutexHelper.releaseXMutex("pctcoinnerimport",costAccountId+"pctcoinnerimport");
                    return;
                }
                doSearchImport(importDto);
                break;

            case "allocation":
                evt.setCancel(true);
                // Selected list rows. An empty selection stops the flow before any permission
                // check or lock.
                List<Long> ids = this.getSelectIds();
                if(ids.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","CostCenterInAllocListPlugin_15", "macc-pct", new Object[0]));
                    return;
                }
                // Only the first org in the cached org scope is passed to the permission check.
                List<Object> orgIds = getOrgCache(); //获取组织范围
                if(!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(),
                        false, this.getView().getFormShowParameter().getAppId(),"pct_costcenterinalloc","80513208000000ac")){
                    this.getView().showTipNotification(ResManager.loadKDString("无“成本中心内费用分配”的“分配”权限，请联系管理员。", "CostCenterInAllocListPlugin_3", "macc-pct", new Object[0]));
                    return;
                }

                if(CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostCenterInAllocListPlugin_1", "macc-pct", new Object[0]));
                    return;
                }
                Long allocCostAccountId= Long.valueOf(getPageCache().get("costaccount"));
                // Allocation uses its own mutex name, keyed by the same cost account, so it is
                // separate from import.
                String lockErrStr2 = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcoinneralloc",allocCostAccountId);
                if(StringUtils.isNotEmpty(lockErrStr2)){
                    this.getView().showErrorNotification(lockErrStr2);
                    return;
                }
                // A null progress id makes doAlloc open its own progress dialog. The refresh below
                // is invoked as soon as that call returns.
                doAlloc(ids, null);

                this.getView().invokeOperation("refresh", OperateOption.create());
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // op_confirm and op_unconfirm are cancelled with a tip when any selected bill lies outside
        // the current period of the page's cost account.
        switch (operate.getOperateKey()) {
            // 确认or反确认非当前期间数据，提示
            case "op_confirm":
            case "op_unconfirm":
                boolean historyPeriodData = historyDataPeriod(args);
                if(historyPeriodData){
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "CostCenterInAllocListPlugin_4", "macc-pct", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;

            // 选中的分配单期间不属于该成本账簿的当前期间，不允许生成凭证
            case "generatevoucher":
                // Each selected bill's period must equal the current period of its own cost
                // account. For example, if account A's current period is P2 and the selection
                // holds bills in P2 and P1, the P1 bill sets the flag false and voucher generation
                // is cancelled. An empty selection is let through.
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                if(!CadEmptyUtils.isEmpty(selectedRows)){
                    // 获取成本账簿、期间
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    DynamicObjectCollection bills = QueryServiceHelper.query("pct_costcenterinalloc", "id,costaccount,period", idFilter.toArray());
                    // 获取成本账簿的当前期间
                    Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
                    // The map may be null or lack an account; that bill then gets a null current
                    // period and fails the check.
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);

                    // 校验当前期间是否当前账簿的当前期间
                    boolean isCurrentPeriod = true;
                    for (DynamicObject bill : bills) {
                        Long currentPeriod = null;
                        if(costAccountCurrentPeriodMap != null){
                            currentPeriod = costAccountCurrentPeriodMap.get(bill.getLong("costaccount"));
                        }
                        // Null is ruled out first, so the period comparison never meets a null
                        // value.
                        if (currentPeriod == null || bill.getLong("period") != currentPeriod) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if(!isCurrentPeriod){
                        this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败，分配单的核算期间非当前期间，不允许生成凭证。", "CostCenterInAllocListPlugin_5", "macc-pct", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * 勾选的已确认数据非当前期间，不允许确认or反确认
     * @param args
     * @return
     */
    private boolean historyDataPeriod(BeforeDoOperationEventArgs args){
        // Uses the cost account cached for the page, not each bill's own account, to find the
        // current period.
        Long costAccountId= Long.valueOf(getPageCache().get("costaccount"));
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if(!CadEmptyUtils.isEmpty(listSelectedData)){
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // Looks for any selected bill whose period differs from the current period; exists is
            // true as soon as one matches. An empty selection returns false.
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            long curPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
            qFilter.and("period", "!=", curPeriod);
            return QueryServiceHelper.exists("pct_costcenterinalloc", qFilter.toArray());
        }
        return false;
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            // Refreshes so the list shows the new allocation status after confirming or
            // unconfirming.
            case "op_confirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;

            case "op_unconfirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;

            case "allocreport":
                String org= getPageCache().get(ORG_FIELD);
                if(org==null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "CostCenterInAllocListPlugin_6", "macc-pct", new Object[0]));
                    return;
                }
                // The cached org value is a JSON list of org ids. Only the first one, with the
                // cached cost account, is passed to the report page, along with "13" as given.
                List<String> list=SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId=getPageCache().get("costaccount");
                this.openAllocReportPage("13",orgId,accountId);
                break;

            default:
                break;
        }

    }

    /**
     * Works in two modes. With an import progress id, it allocates inside doImport's running task;
     * nothing is cached and no "allocResult" callback fires. Without one, it starts a new progress
     * task whose close triggers closedCallBack with "allocResult".
     */
    private void doAlloc(List<Long> ids,String importProgressId) {
        MfgAllocService allocService = getService();
        if(!CadEmptyUtils.isEmpty(importProgressId)){
            allocService.doAlloc(ids, "pct", importProgressId);
        }else{

            try {
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(),progressId,
                        ResManager.loadKDString("成本中心内费用分配","CostCenterInAllocListPlugin_7", "macc-pct", new Object[0]),
                        ()->{
                            // An empty result is kept if the service throws. The cache still
                            // receives a result while the error text goes to the progress dialog.
                            MfgAllocResult allocResult=new MfgAllocResult();
                            try {
                                allocResult = allocService.doAlloc(ids, "pct",progressId);
                            }
                            catch (Exception e){
                                //返回进度异常信息
                                ProgressHelper.showError(progressId,e.getMessage());
                            }
                            String responseInfoStr =SerializationUtils.toJsonString(allocResult);
                            // These two keys are read back in closedCallBack under "allocResult"
                            // to decide auto-confirmation.
                            getPageCache().put("responseInfo",responseInfoStr);
                            getPageCache().put("selectAllocIds",SerializationUtils.toJsonString(ids));
                        },
                        new CloseCallBack(this.getClass().getName(),"allocResult"));
            } catch (Exception ex) {
                // Catches failures from starting the progress task itself; errors inside the task
                // are handled by the inner catch.
                this.getView().showErrorNotification(ex.getMessage());
            }

         }
    }


    /**
     * 处理引入数据
     *
     * @param importDto
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        // Steps in order. If bills already exist for the conditions, reject when vouchers exist or
        // any bill is confirmed. Then, if base bills in "pct_costcenteralloc" are not all
        // confirmed, ask before going on. Otherwise delete the existing internal bills and import.
        MfgAllocService service = getService();
        long costAccountId = importDto.getCostaccount();
        // Merge is switched off before any query, so all checks below and the import see the same
        // setting.
        importDto.setMergeBill(false);
        boolean  billHasData = service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenterinalloc", null);
        if (billHasData) {// 已经导入过数据，判断是否有“生成凭证”
            if (service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenterinalloc")) {//已生成凭证，不能清空重新导入
                // Rejection releases the import mutex taken in beforeItemClick, since no import
                // will run.
                SimpleMutexHelper.releaseXMutex("pctcoinnerimport",costAccountId+"pctcoinnerimport");
                this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "CostCenterInAllocListPlugin_9", "macc-pct", new Object[0]));
                return;
            }

            if (service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenterinalloc",ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {// 存在已确认，不能清空重新导入
                SimpleMutexHelper.releaseXMutex("pctcoinnerimport",costAccountId+"pctcoinnerimport");
                this.getView().showTipNotification(ResManager.loadKDString("导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。", "CostCenterInAllocListPlugin_10", "macc-pct", new Object[0]));
                return;
            }
        }

        boolean isBasicNotAllConfirm = service.isHasNotConfirmBill(importDto, "pct_costcenteralloc");
        if (isBasicNotAllConfirm) {// 清空前，基本单据非全部确认状态，给出提示框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOIMPORT, this);
            String confirmTip = ResManager.loadKDString("成本中心间费用分配单有未确认状态，请确认是否导入数据？", "CostCenterInAllocListPlugin_11", "macc-pct", new Object[0]);
            this.getView().showConfirm(confirmTip,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            // The parameters are cached for confirmCallBack. The mutex stays held until the user
            // answers Yes or No.
            this.getPageCache().put(KEY_IMPORT_JSON, SerializationUtils.toJsonString(importDto));
            return;
        }
        // Existing internal bills are deleted only when some were found, and always before the new
        // import starts.
        if (billHasData) {
            service.deleteInnerCostcenterBills(importDto);
        }

        doImport(importDto);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Rebuilds the cached parameters with fastjson. The cached text was written by
                // SerializationUtils.toJsonString, so both must agree on the JSON form.
                MfgFeeAllocImportParam importDto = JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgAllocService service = getService();
                // On Yes, the internal bills for the conditions are deleted without the earlier
                // existence check, and the import proceeds.
                service.deleteInnerCostcenterBills(importDto);
                doImport(importDto);
            }
            else {
                // On No, only the import mutex is released; no bills are touched.
                Long costAccountId= Long.valueOf(getPageCache().get("costaccount"));
                SimpleMutexHelper.releaseXMutex("pctcoinnerimport",costAccountId+"pctcoinnerimport");
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Hides the loading mask for every closed callback before dispatching on the action id.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch(actionId){
            case "allocResult"://分配成功，自动确认
                // A missing cached result ends handling, so nothing is confirmed and no refresh
                // occurs.
                String responseInfoStr = getPageCache().get("responseInfo");
                if(CadEmptyUtils.isEmpty(responseInfoStr)){
                    return;
                }
                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                // Any status other than Failure, which covers full and partial success, confirms
                // every selected bill. A failed confirm is only logged, and the result view and
                // refresh still follow.
                if (!AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) { // 全部或部分分配成功为“true”
                    String selectAllocIdstr = getPageCache().get("selectAllocIds");
                    if(CadEmptyUtils.isEmpty(selectAllocIdstr)){
                        return;
                    }
                    List<Long> selectAllocIds = SerializationUtils.fromJsonString(selectAllocIdstr,List.class);
                    // 确认
                    OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm", "pct_costcenterinalloc",
                            selectAllocIds.toArray(), OperateOption.create());
                    if(!confirmResult.isSuccess()){
                        logger.info("成本中心内分配-自动确认失败: {}", confirmResult.getMessage());
                    }
                }
                viewAllocResult(allocResult,this.getView());
                this.getView().invokeOperation(KEY_REFRESH);
                break;

            //引入操作
            case "importResult":
                // Both the cached result and the cached parameters must be present, or handling
                // stops without a refresh.
                String importResponseInfoStr = getPageCache().get("importresponseInfo");
                if(CadEmptyUtils.isEmpty(importResponseInfoStr)){
                    return;
                }
                ExecuteResult result =SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                String importDtoStr = getPageCache().get("importDto");
                if(CadEmptyUtils.isEmpty(importDtoStr)){
                    return;
                }
                MfgFeeAllocImportParam importDto = SerializationUtils.fromJsonString(importDtoStr,MfgFeeAllocImportParam.class) ;
                if (result.isSuccess()) {
                    // A "Success" entry in the success info is shown as is. Otherwise the count
                    // fills the "%s" placeholder; for example, 3 gives a three-bill message, and 0
                    // shows the no-data tip.
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if(StringUtils.isEmpty(successTip)){
                        if (result.getSuccessQty() > 0) {
                            //弹出 “成功生成%s张单据”
                            String successMsg = ResManager.loadKDString("成功生成%s张单据。", "CostCenterInAllocListPlugin_12", "macc-pct", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        }else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "CostCenterInAllocListPlugin_13", "macc-pct", new Object[0]));
                        }
                    }else {
                        this.getView().showSuccessNotification(successTip);// 返回提示信息
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    result.showNotificationSample(this.getView());
                }
                // Runs whether the import succeeded or not. It confirms every bill matching the
                // import conditions in allocated status, including bills auto-allocated during the
                // import.
                List<Long> allocEntityBillIds = getCoEntityBillIds(importDto,ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());// 引入后的数据
                if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                    OperationResult importConfirmResult = OperationServiceHelper.executeOperate("op_confirm", "pct_costcenterinalloc",
                            allocEntityBillIds.toArray(), OperateOption.create());
                    if(!importConfirmResult.isSuccess()){
                        logger.info("成本中心内分配-引入后自动确认失败: {}", importConfirmResult.getMessage());
                    }
                }

                // Refreshes again so the statuses changed by the auto-confirm appear; the success
                // branch had refreshed before confirming.
                this.getView().invokeOperation(KEY_REFRESH);
                break;

            default:
                break;
        }
    }



    /**
     * Builds a filter on org, cost account, period and the given allocation status. It adds
     * manufacturing orgs only when factory mode is on, and beneficiary cost centers only when
     * import cost center ids are given. Matching bill ids are read from a DataSet; no match
     * returns an empty list.
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto,String allocStatus) {
        List<Long> ids= new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);

        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())){
            filter.and("benefcostcenter", "in", importDto.getImportCostCenterIds());
        }

        // try-with-resources closes the DataSet even if reading fails. Column 0 is the only
        // selected field, "id".
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds","pct_costcenterinalloc", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }


    /**
     * 引入数据
     * @param importDto
     */
    private void doImport(MfgFeeAllocImportParam importDto) {

        // A null parameter does nothing. Note that the import mutex is then left as is by this
        // method.
        if(importDto ==null){
            return;
        }
        MfgAllocService service = getService();
        // 是否启用自动分配
        boolean isAutoAlloc = isDisableAutoAlloc();

        String progressId = UUID.randomUUID().toString();
        // 引入数据
        ProgressHelper.excute(this.getView(),progressId,
                ResManager.loadKDString("导入数据", "CostCenterInAllocListPlugin_14", "macc-pct", new Object[0]),
                () -> {
                    ExecuteResult result = new ExecuteResult();
                    try {
                        // The third argument, 1, is passed as given. The import reports progress
                        // under the same id as the dialog.
                        result = service.feeAllocInnerCostCenterImport(importDto,progressId,1);
                        if (isAutoAlloc) {//启用自动分配时，引入成功后自动分配
                            List<Long> unAllocEntityBillIds = getCoEntityBillIds(importDto,ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());// 引入后的数据
                            if (!CadEmptyUtils.isEmpty(unAllocEntityBillIds)) {
                                // Passing the import progress id makes doAlloc allocate directly,
                                // reporting into this same dialog instead of opening a second one.
                                doAlloc(unAllocEntityBillIds,progressId);
                            }
                        }
                    }
                    catch (Exception e){
                        //返回进度异常信息
                        ProgressHelper.showError(progressId,e.getMessage());
                    }
                    // An exception leaves an empty ExecuteResult, which is cached anyway so
                    // closedCallBack still finds both keys.
                    String responseInfoStr =SerializationUtils.toJsonString(result);
                    String importDtoStr = SerializationUtils.toJsonString(importDto);
                    getPageCache().put("importresponseInfo",responseInfoStr);
                    getPageCache().put("importDto",importDtoStr);
                },
                new CloseCallBack(this.getClass().getName(),"importResult"));

    }


    private MfgAllocService getService(){
        // Returns a new service on each call; this plugin keeps no service state between steps.
        return new MfgAllocService();
    }

    /**
     * 获取核算组织组件值
     *
     * @return
     */
    @Override
    protected List<ComboItem> getORGComboItemList(){
        // Org choices come from OrgHelper for this entity, the given item id and the current app
        // id.
        return OrgHelper.getOrgComboItems("pct_costcenterinalloc",  "47150e89000000ac",this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 根据标识获取单据实体
     *
     * @return
     */
    @Override
    protected String getBillEntityId(){
        // Entity id that the base list plugin uses for this list; it matches the one used in the
        // queries and operations above.
        return "pct_costcenterinalloc";
    }

}
