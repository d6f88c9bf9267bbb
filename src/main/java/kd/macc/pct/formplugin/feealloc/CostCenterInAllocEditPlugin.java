/*
 * Handles the edit form of an internal cost center production cost allocation bill. After the
 * confirm or unconfirm operation it invokes a refresh, and after the "allocation" operation it
 * allocates the current bill and then refreshes. Before binding it hides "allocexpenseitem" when
 * the merge-bill system parameter applies. After binding an existing bill it shows "manuorg" only
 * for multi-factory orgs. It also auto-allocates an unallocated bill once, using a page-cache
 * marker. Allocation goes through MfgAllocService, and its outcome is shown through
 * MfgAllocBaseListPlugin.viewAllocResult.
 */
package kd.macc.pct.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.pct.business.feealloc.MfgAllocService;

import org.apache.commons.lang.StringUtils;

/**
 * 生产成本分配-内部成本中心编辑界面
 *
 */
public class CostCenterInAllocEditPlugin extends AbstractBillPlugIn {
    /**
     * Operation key invoked after every state change so the form reloads the bill from storage.
     */
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key holding the id of the bill that was last auto-allocated.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            // Allocation runs for just this bill's id, then a refresh shows the new status.
            case "allocation":
                // 分配操作
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        setFieldVisible();
    }

    private void setFieldVisible() {
        DynamicObject org = ((DynamicObject) this.getModel().getDataEntity().get("org"));
        DynamicObject costAccount = ((DynamicObject) this.getModel().getDataEntity().get("costaccount"));
        // 默认按合并单据处理
        boolean isMergeBill = true;
        // If either org or cost account is missing, the default true is kept, so
        // "allocexpenseitem" stays hidden.
        if (org != null && costAccount != null) {
            isMergeBill = SysParamHelper.isMergeBill(org.getLong("id"),
                    costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
        }
        this.getView().setVisible(!isMergeBill, "allocexpenseitem");
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new bill has no saved id or allocation status, so the visibility and auto-allocation
        // steps below are skipped.
        if (status.equals(OperationStatus.ADDNEW)) {
            // 新增界面不处理
            return;
        }
        this.setManuOrg();
        super.afterBindData(e);

        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // For example, bill 1001 is unallocated and the cache is empty: "1001" is cached,
        // allocation runs and a refresh follows. A later bind of bill 1001 finds "1001" in the
        // cache and skips, so the same bill is not auto-allocated twice.
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)
                && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    /**
     * 设置生产组织字段显示不显示
     *
     * @return void
     */
    private void setManuOrg() {
        // 相关业务字段逻辑处理
        String orgId = this.getModel().getDataEntity().getString("org.id");
        // 启用多工厂
        boolean enableMulFactory = (orgId != null && OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId)));
        // A null org id yields false and hides the field.
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    /**
     * 分配操作,并展示分配结果
     *
     */
    private void doAlloc(List<Long> ids) {
        // Any exception is reduced to an error notification, so callers go on to invoke the
        // refresh anyway.
        try {
            MfgAllocService service = new MfgAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null);
            // 展示分配结果
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

}
