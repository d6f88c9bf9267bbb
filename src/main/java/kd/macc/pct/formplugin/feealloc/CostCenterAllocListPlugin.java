/*
 * A list page for cost-center-between fee allocation bills. It filters the list by the selected
 * org and cost account, and runs the import and allocation toolbar actions. It also guards
 * unconfirm and shows the results of long-running work. Import and allocation cancel the default
 * click, take a per-cost-account mutex and check permission. They then run service calls inside a
 * progress dialog. The progress task writes its serialized result to the page cache, and
 * closedCallBack later reads it back by action id ("importResult" or "allocResult") to notify and
 * refresh. Unconfirm is a two-pass operation, with confirmCallBack re-invoking it with an option
 * flag.
 */
package kd.macc.pct.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.pct.business.feealloc.MfgAllocService;

/**
 * List plugin that adds import, allocation and unconfirm handling on top of the shared allocation
 * list base.
 */
public class CostCenterAllocListPlugin extends MfgAllocBaseListPlugin{

    /**
     * Callback id checked in confirmCallBack; on Yes the import param is read back from the page
     * cache under KEY_IMPORT_JSON, existing bills are deleted and the import runs.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    /**
     * Used both as the confirm-dialog callback id and as the operation option variable that marks
     * the user's agreement, so the re-invoked unconfirm passes the dialog check.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_IMPORT_JSON = "importdtos";

    /**
     * Org and cost-account narrowing is applied only when an org is selected and the cached cost
     * account is non-zero and not a common account. The main-org filter is then cleared, and rows
     * sort by newest period, then bill number.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long org = getSelectOrgId(ORG_FIELD);
        if(org != null) {
            Object costAccount = getPageCache().get(COSTACCOUNT_FIELD);
            // An empty cache entry maps to 0, which skips the reset below; otherwise the cached
            // text is parsed, e.g. "1001" becomes 1001.
            Long costaccount = CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD))?0:Long.parseLong(costAccount+"");
            if(costaccount != 0 && !GroupCostHelper.isCommonCostAccount(costaccount)) {
                GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, org, COSTACCOUNT_FIELD, costaccount);
            }
        }
        // Clearing the platform main-org filter leaves org narrowing to the base filters and the
        // reset above.
        e.setMainOrgQFilter(null);
        e.setOrderBy("period desc,billno asc");
    }

    /**
     * Both handled buttons cancel the platform click and do their work here; other operation keys
     * fall through to the base behaviour only.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        MfgFeeAllocImportParam importDto;
        switch (operationKey) {
            case "importcollc":
                // Cancelling stops the default action so only the checks and import below run.
                evt.setCancel(true);
                // 判断成本账簿是否为空
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostCenterAllocListPlugin_12", "macc-pct"));
                    return;
                }
                Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
                // 判断成本账簿是否已锁
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcobetweenimport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    getView().showErrorNotification(lockErrStr);
                    return;
                }
                importDto = getPageImportDto();
                if (importDto == null) {
                    // 释放成本账簿锁
                    SimpleMutexHelper.releaseXMutex("pctcobetweenimport", costAccountId + "pctcobetweenimport");
                    return;
                }
                // Permission is checked against the org and app number carried by the import
                // param, not the page's org cache.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), importDto.getOrg() + "", false,
                        importDto.getAppnum(), "pct_costcenteralloc", "47156aff000000ac")) {
                    getView().showTipNotification(ResManager.loadKDString("无“成本中心间费用分配”的“新增”权限，请联系管理员。",
                            "CostCenterAllocListPlugin_15", "macc-pct"));
                    // 释放成本账簿锁
                    SimpleMutexHelper.releaseXMutex("pctcobetweenimport", costAccountId + "pctcobetweenimport");
                    return;
                }
                // 检查单据数据
                doSearchImport(importDto);
                break;
            case "allocation":
                evt.setCancel(true);
                // An empty org cache ends the click silently, with no tip.
                List<Object> orgIds = getOrgCache();
                if (CadEmptyUtils.isEmpty(orgIds)) {
                    return;
                }
                List<Long> ids = this.getSelectIds();
                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostCenterAllocListPlugin_17", "macc-pct"));
                    return;
                }
                // Only the first cached org is used for the permission check.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(), false,
                        getView().getFormShowParameter().getAppId(), "pct_costcenteralloc", "80513208000000ac")) {
                    getView().showTipNotification(ResManager.loadKDString("无“成本中心间费用分配”的“分配”权限，请联系管理员。",
                            "CostCenterAllocListPlugin_16", "macc-pct"));
                    return;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostCenterAllocListPlugin_12", "macc-pct"));
                    return;
                }
                Long allocCostAccountId = Long.valueOf(getPageCache().get("costaccount"));
                // A separate lock name from import, so import and allocation on the same cost
                // account are locked independently.
                String allocLockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcobetweenalloc", allocCostAccountId);
                if (StringUtils.isNotEmpty(allocLockErrStr)) {
                    getView().showErrorNotification(allocLockErrStr);
                    return;
                }
                // Passing no progress id makes doAlloc open its own progress dialog and report
                // through the "allocResult" callback.
                doAlloc(ids, null);
                getView().invokeOperation("refresh", OperateOption.create());
                break;
        }
    }

    /**
     * Guards only op_unconfirm. It cancels when the page yields no import param or a downstream
     * in-center bill is already confirmed. When downstream bills merely exist, it asks for
     * confirmation first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        MfgAllocService service;
        MfgFeeAllocImportParam importDto = null;
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                service = getService();
                importDto = getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Confirmed downstream bills block unconfirm outright, with no prompt.
                if (service.isBillHasLowerData(importDto, "pct_costcenterinalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败，下游成本中心内分配单已经确认，不允许反确认。",
                            "CostCenterAllocListPlugin_0", "macc-pct"));
                    args.setCancel(true);
                    return;
                }
                if (service.isBillHasData(importDto, "pct_costcenterinalloc")) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // On the first pass the variable is absent, so the dialog is shown and the
                    // operation cancelled. confirmCallBack re-invokes with the variable set, and
                    // that second pass proceeds.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。",
                                "CostCenterAllocListPlugin_3", "macc-pct");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
        }
    }

    /**
     * Refreshes the list after confirm or unconfirm. For allocreport it opens the report page for
     * the first cached org and the cached cost account.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":

                getView().invokeOperation(KEY_REFRESH, OperateOption.create());

                break;
            case "allocreport":
                String org = getPageCache().get(ORG_FIELD);
                // The org cache must be present; without it the report cannot be scoped and an
                // error is shown.
                if (org == null) {
                    getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。",
                            "CostCenterAllocListPlugin_4", "macc-pct"));
                    return;
                }
                // The org cache holds a JSON array of ids as strings; only the first entry is
                // passed on.
                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId = getPageCache().get("costaccount");
                // Passes the fixed code "12" with the org and cost account ids to the base report
                // opener.
                this.openAllocReportPage("12", orgId, accountId);
                break;
        }
    }

    /**
     * Rejects re-import when existing between bills have vouchers, downstream in-center bills have
     * vouchers, or any existing bill is confirmed. Each rejection releases the import lock and
     * shows a tip. Otherwise the existing bills and related bills are deleted before importing.
     * With no existing bills it goes straight to doImport.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgAllocService service = getService();
        long costAccountId = importDto.getCostaccount();
        if (service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenteralloc", null)) { // 存在分配单
            String releaseXMutexKey = costAccountId + "pctcobetweenimport";
            if (service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenteralloc")) { // 分配单已生成凭证
                SimpleMutexHelper.releaseXMutex("pctcobetweenimport", releaseXMutexKey);
                getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "CostCenterAllocListPlugin_5", "macc-pct"));
                return;
            }
            if (service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenterinalloc")) { // 下游分配单已生成凭证
                SimpleMutexHelper.releaseXMutex("pctcobetweenimport", releaseXMutexKey);
                getView().showTipNotification(ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "CostCenterAllocListPlugin_6", "macc-pct"));
                return;
            }
            if (service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenteralloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) { // 存在已确认的分配单
                SimpleMutexHelper.releaseXMutex("pctcobetweenimport", releaseXMutexKey);
                getView().showTipNotification(ResManager.loadKDString("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。",
                        "CostCenterAllocListPlugin_7", "macc-pct"));
                return;
            }
            // Deletion happens before import, so a failing import leaves the period without the
            // old bills.
            service.deleteBetweenAndRelaBills(importDto, true);
        }
        doImport(importDto);
    }

    /**
     * Runs the import inside a progress dialog keyed by a fresh UUID. The serialized result and
     * param are stored in the page cache for closedCallBack under "importResult".
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }
        MfgAllocService service = getService();
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "CostCenterAllocListPlugin_11", "macc-pct"), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.feeAllocBetweenCostCenterImport(importDto, progressId);
                // When isDisableAutoAlloc() returns true, bills still in unallocated status after
                // the import are allocated within the same progress task.
                if (isDisableAutoAlloc()) {
                    List<Long> unAllocIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                    if (!CadEmptyUtils.isEmpty(unAllocIds)) {
                        doAlloc(unAllocIds, progressId);
                    }
                }
            } catch (Exception e) {
                // Failures are reported in the progress dialog. The result stays a fresh
                // ExecuteResult, so closedCallBack still finds a cached value to read.
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(result);
            this.getPageCache().put("importresponseInfo", responseInfoStr);
            this.getPageCache().put("importDto", SerializationUtils.toJsonString(importDto));
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * Has two modes, chosen by whether an import progress id is given.
     */
    private void doAlloc(List<Long> ids, String importProgressId) {
        MfgAllocService service = getService();
        if (!CadEmptyUtils.isEmpty(importProgressId)) {
            // Called from inside the import task. It reuses that progress id and its result is not
            // cached, so no "allocResult" callback follows.
            service.doCcAlloc(ids, this.getView().getFormShowParameter().getAppId(), importProgressId);
        } else {
            try {
                // Standalone mode opens its own progress dialog and caches the allocation result
                // under "responseInfo" for closedCallBack.
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("成本中心间费用分配",
                        "CostCenterAllocListPlugin_10", "macc-pct"), () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        allocResult = service.doCcAlloc(ids, this.getView().getFormShowParameter().getAppId(), progressId);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Reads the result the progress task cached for the closed dialog's action id. An empty cache
     * value means nothing to report.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        String responseInfoStr;
        switch (actionId) {
            case "allocResult":
                responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                getView().invokeOperation(KEY_REFRESH);
                break;
            case "importResult":
                responseInfoStr = getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                String importDtoStr = getPageCache().get("importDto");
                MfgFeeAllocImportParam importDto = null;
                if (!CadEmptyUtils.isEmpty(importDtoStr)) {
                    importDto = (MfgFeeAllocImportParam) SerializationUtils.fromJsonString(importDtoStr, MfgFeeAllocImportParam.class);
                }
                ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
                // On success, a service-supplied "Success" text takes priority. Otherwise the
                // count decides: with successQty 3 the tip reads that 3 bills were generated; with
                // 0 it reports no matching data.
                if (result.isSuccess()) {
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。",
                                    "CostCenterAllocListPlugin_8", "macc-pct");
                            getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                    "CostCenterAllocListPlugin_9", "macc-pct"));
                        }
                    } else {
                        getView().showSuccessNotification(successTip);
                    }
                    getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    // On failure the result renders its own error notification and the list is not
                    // refreshed.
                    result.showNotificationSample(getView());
                }
                break;
        }
    }

    /**
     * Only a Yes answer acts; any other answer leaves the earlier cancelled operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            MfgFeeAllocImportParam importDto;
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
                // The import param is parsed with fastjson from the JSON cached under
                // KEY_IMPORT_JSON.
                importDto = JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgAllocService service = getService();
                service.deleteBetweenAndRelaBills(importDto, true);
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // Setting the flag lets beforeDoOperation skip the prompt on the re-invoked
                // unconfirm.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }


    /**
     * Public overload that always queries the between-cost-center bill entity.
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        return getCoEntityBillIds(importDto, allocStatus, "pct_costcenteralloc");
    }

    /**
     * Collects bill ids matching the import param's org, cost account and period and the given
     * allocation status. The manufacturing-org list filter is added only when factory mode is
     * enabled. No match yields an empty list.
     */
    private List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus, String entityId) {
        QFilter qFilter = new QFilter("org", "=", importDto.getOrg());
        qFilter.and("costaccount", "=", importDto.getCostaccount());
        qFilter.and("period", "=", importDto.getPeriod());
        qFilter.and("allocstatus", "=", allocStatus);
        if (importDto.isEnableFactory()) {
            qFilter.and("manuorg", "in", importDto.getManuorg());
        }
        List<Long> ids = new ArrayList<>();
        // The id is read by column index 0, the only selected field. Try-with-resources closes the
        // DataSet even when reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", entityId, "id", new QFilter[]{qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Returns a new service instance on each call, so no state is shared between calls.
     */
    private MfgAllocService getService() {
        return new MfgAllocService();
    }

    /**
     * Org choices are limited by the bill entity and the given permission item for the current
     * app.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("pct_costcenteralloc", "47150e89000000ac",
                this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Entity id the base list plugin uses for this list's bills.
     */
    @Override
    protected String getBillEntityId() {
        return "pct_costcenteralloc";
    }
}
