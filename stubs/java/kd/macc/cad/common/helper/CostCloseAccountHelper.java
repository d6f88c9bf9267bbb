// Stand-in for the shared cost library's CostCloseAccountHelper.
package kd.macc.cad.common.helper;

public class CostCloseAccountHelper {

    /** Whether the period is already closed for the org, production org and cost account. */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        throw new UnsupportedOperationException("CostCloseAccountHelper.checkIsCloseAccount");
    }
}
