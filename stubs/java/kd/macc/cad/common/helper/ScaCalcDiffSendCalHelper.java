// Stand-in for the shared cost library's ScaCalcDiffSendCalHelper.
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScaCalcDiffSendCalHelper {

    /** The cost account's "reduction" cost parameter (sca_costparam.reduct); false when unset. */
    public static boolean getCostparamReduct(Long costAccountId) {
        return QueryServiceHelper.exists("sca_costparam", new QFilter[]{
                new QFilter("costaccount", "=", costAccountId == null ? 0L : costAccountId), new QFilter("reduct", "=", true)});
    }
}
