// Stand-in for the shared cost library's SysParamHelper.
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /** The "merge bill" system parameter of the org and cost account (sca_costparam.mergebill); off when unset. */
    public static boolean isMergeBill(Long orgId, Long costAccountId, String appId) {
        return costAccountId != null && QueryServiceHelper.exists("sca_costparam", new QFilter[]{
                new QFilter("costaccount", "=", costAccountId), new QFilter("mergebill", "=", true)});
    }
}
