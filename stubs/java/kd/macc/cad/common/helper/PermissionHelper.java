// Stand-in for the shared cost library's PermissionHelper.
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class PermissionHelper {

    public static boolean checkPermission(String appId, Long orgId, String entity, String permItemId) {
        throw new UnsupportedOperationException("PermissionHelper.checkPermission");
    }

    /** Locks the bill according to the user's permission on the given field's value. */
    public static void setBillPermission(IFormView view, String field, String value) {
        throw new UnsupportedOperationException("PermissionHelper.setBillPermission");
    }
}
