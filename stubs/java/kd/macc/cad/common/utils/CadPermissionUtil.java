// Stand-in for the shared cost library's CadPermissionUtil.
package kd.macc.cad.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CadPermissionUtil {

    /**
     * Whether the user holds the permission item on the entity for the org (with checkAllOrg: for
     * every org of orgId, which may then also be a JSON list of org ids, as the lists cache them).
     */
    public static boolean check(long userId, String orgId, boolean checkAllOrg, String appId, String entity, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        if (result.hasAllOrgPerm()) {
            return true;
        }
        if (orgId == null) {
            return false;
        }
        if (checkAllOrg && orgId.trim().startsWith("[")) {
            List<?> orgIds = JSON.parseArray(orgId.trim());
            return !orgIds.isEmpty() && orgIds.stream().allMatch(org -> String.valueOf(org).trim().matches("\\d+")
                    && result.getHasPermOrgs().contains(Long.valueOf(String.valueOf(org).trim())));
        }
        if (!orgId.trim().matches("\\d+")) {
            return false;
        }
        return result.getHasPermOrgs().contains(Long.valueOf(orgId.trim()));
    }
}
