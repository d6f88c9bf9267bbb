// Stand-in for the shared cost library's CostCloseAccountHelper.
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCloseAccountHelper {

    /**
     * Whether the period is already closed for the org, production org and cost account: closing
     * moves the cost account on to its next period (pct_costaccountperiod), so every period that
     * begins before the current one is closed. No per-production-org closing is kept apart.
     */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        Long current = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        if (current == null || current == 0L || periodId == null || periodId.equals(current)) {
            return false;
        }
        Date begin = beginDate(periodId);
        Date currentBegin = beginDate(current);
        return begin != null && currentBegin != null && begin.before(currentBegin);
    }

    private static Date beginDate(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : period.getDate("begindate");
    }
}
