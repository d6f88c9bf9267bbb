// Stand-in for the shared cost library's SysParamHelper.
package kd.macc.cad.common.helper;

public class SysParamHelper {

    /** The "merge bill" system parameter of the org and cost account. */
    public static boolean isMergeBill(Long orgId, Long costAccountId, String appId) {
        throw new UnsupportedOperationException("SysParamHelper.isMergeBill");
    }
}
