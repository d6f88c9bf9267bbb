// Stand-in for the shared cost library's PermissionHelper.
package kd.macc.cad.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;

public class PermissionHelper {

    /** Whether the current user holds the permission item on the entity in the org. */
    public static boolean checkPermission(String appId, Long orgId, String entity, String permItemId) {
        if (orgId == null) {
            return false;
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entity, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }

    /**
     * Locks the bill (view status, save/submit/audit disabled) when its cost account (the field's
     * value) belongs to an accounting org where the user may not view the bill's entity.
     */
    public static void setBillPermission(IFormView view, String field, String value) {
        if (value == null || !value.trim().matches("\\d+") || Long.parseLong(value.trim()) == 0L) {
            return;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg.id org",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(value.trim()))});
        if (account == null || checkPermission(view.getFormShowParameter().getAppId(), account.getLong("org"),
                view.getEntityId(), PermitItemEnum.ITEM_VIEW.getKey())) {
            return;
        }
        view.getFormShowParameter().setStatus(OperationStatus.VIEW);
        view.setEnable(Boolean.FALSE, "bar_save", "bar_submit", "bar_audit", field);
    }
}
