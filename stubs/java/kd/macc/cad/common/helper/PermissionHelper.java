// Stand-in for the shared cost library's PermissionHelper.
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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

    /** Locks the bill according to the user's permission on the given field's value. */
    public static void setBillPermission(IFormView view, String field, String value) {
        throw new UnsupportedOperationException("PermissionHelper.setBillPermission");
    }
}
