// Stand-in for the host platform's PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getUserHasPermOrgs");
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityName,
            String permItemId) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getAllPermOrgs");
    }

    public static boolean hasPermission(Long userId, String entityName, String operation) {
        throw new UnsupportedOperationException("PermissionServiceHelper.hasPermission");
    }
}
