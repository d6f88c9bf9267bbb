/*
 * Bill form plugin for cost-center allocation bills that drives MfgAllocService from the form.
 * When an unallocated saved bill is shown, it allocates that bill once, remembers its id in the
 * page cache under "isAutoAlloc", then refreshes. The "allocation" operation does the same on
 * demand. Before "op_unconfirm" it builds a query parameter from the header and entry rows. It
 * cancels the operation when confirmed downstream "pct_costcenterinalloc" bills exist, or asks the
 * user first when unconfirmed ones exist. confirmCallBack reissues the operation with the
 * "do_unconfirm" variable set, so the second pass is not stopped by the prompt. Confirm and
 * unconfirm both end in a refresh.
 */
package kd.macc.pct.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.business.feealloc.MfgAllocService;

import org.apache.commons.lang.StringUtils;

public class CostCenterAllocEditPlugin extends AbstractBillPlugIn {

    private static final String KEY_REFRESH = "refresh";
    /**
     * Same text as the page-cache key that afterBindData uses to hold the id of the bill it last
     * auto-allocated.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only "op_unconfirm" is intercepted; every other operation passes through untouched.
        FormOperate operate = (FormOperate)args.getSource();
        MfgFeeAllocImportParam importDto = null;
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                MfgAllocService service = new MfgAllocService();
                importDto = this.getPageImportDtoAndBenefCostCenter();
                // The parameter carries the bill's org, cost account, period, manufacturing org
                // and beneficiary cost centers; downstream bills matching it decide whether
                // unconfirm may go on.
                if (importDto == null){
                    args.setCancel(true);
                    return;
                }else if (service.isBillHasLowerData(importDto, "pct_costcenterinalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("下游成本中心内分配单已经确认，不允许反确认。",
                            "CostCenterAllocEditPlugin_0", "macc-pct", new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (!service.isBillHasData(importDto, "pct_costcenterinalloc")) {
                    return;
                } else {
                    // On the first pass the option lacks "do_unconfirm", so a Yes/No prompt
                    // appears and this attempt is cancelled. After Yes, confirmCallBack re-invokes
                    // with the variable set, tryGetVariableValue succeeds and the operation runs.
                    RefObject<String> afterConfirm = new RefObject();
                    if (!operate.getOption().tryGetVariableValue("do_unconfirm", afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("do_unconfirm", this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。",
                                "CostCenterAllocEditPlugin_1", "macc-pct", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                        args.setCancel(true);
                        return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Builds the same header parameter as getPageImportDto, then adds beneficiary cost center ids
     * taken from the entry rows.
     */
    public MfgFeeAllocImportParam getPageImportDtoAndBenefCostCenter() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setEntityType("pct_costcenteralloc");
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        // A zero manuorg id turns factory mode off. Any other id becomes a one-element manuorg
        // list, and the cost centers under it are then looked up for the org.
        if (manuorg == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }

        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "pct_costcenteralloc"));
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        // With no entry rows the parameter is returned without beneficiary ids ever being set.
        if(CadEmptyUtils.isEmpty(dynamicObjectCollection)){
            return param;
        }

        // The set keeps each id once and skips ids that CadEmptyUtils reports empty, so rows 5, 5
        // and 7 give {5, 7}.
        HashSet<Long> benfCostCenterIds = new HashSet<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long benfCostCenterId = dynamicObject.getLong("benefcostcenter.id");
            if (!CadEmptyUtils.isEmpty(benfCostCenterId)){
                benfCostCenterIds.add(benfCostCenterId);
            }
        }
        param.setBenefCostCenterIds(benfCostCenterIds);
        return param;
    }

    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setEntityType("pct_costcenteralloc");
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        if (manuorg == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }

        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "pct_costcenteralloc"));
        }

        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperateOption operateOption;
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                // Refresh reloads the bill so the changed allocation status shows on the form.
                operateOption = OperateOption.create();
                this.getView().invokeOperation("refresh", operateOption);
                break;
            case "allocation":
                // Allocates just the current bill, then refreshes to show the new entries.
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                this.doAlloc(ids);
                operateOption = OperateOption.create();
                this.getView().invokeOperation("refresh", operateOption);
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // New bills return before super.afterBindData, so neither parent binding, the
        // manufacturing-org visibility nor auto allocation runs for them.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        super.afterBindData(e);
        this.setManuOrg();
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get("isAutoAlloc");
        // The refresh below fires afterBindData again, and the cached id stops a second
        // allocation. For example, bill 88 shown first with an empty cache is allocated and "88"
        // is cached. On the refreshed pass the cache equals "88", so it is skipped.
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            this.getPageCache().put("isAutoAlloc", id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            this.doAlloc(ids);
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("refresh", operateOption);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the "do_unconfirm" prompt resumes; the variable lets beforeDoOperation
        // skip the prompt on the reissued operation.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals("do_unconfirm", e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue("do_unconfirm", "true");
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }

    }

    private void setManuOrg() {
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        // The manuorg field is visible only when the cost account enables multiple factories; a
        // null cost account id hides it.
        boolean enableMulFactory = costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        this.getView().setVisible(enableMulFactory, new String[] {"manuorg"});
    }

    private void doAlloc(List<Long> ids) {
        // Failures are shown as an error notification instead of propagating, so callers still go
        // on to their refresh.
        try {
            MfgAllocService service = new MfgAllocService();
            MfgAllocResult allocResult =
                    service.doCcAlloc(ids, this.getView().getFormShowParameter().getAppId(), null);
            // The allocation result is displayed in this form's view through the list plugin's
            // shared viewer.
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

    }
}
