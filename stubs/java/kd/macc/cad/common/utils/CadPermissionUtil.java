// Stand-in for the shared cost library's CadPermissionUtil.
package kd.macc.cad.common.utils;

public class CadPermissionUtil {

    /** Whether the user holds the permission item on the entity for the org. */
    public static boolean check(long userId, String orgId, boolean checkAllOrg, String appId, String entity, String permItemId) {
        throw new UnsupportedOperationException("CadPermissionUtil.check");
    }
}
