/*
 * Answers whether transfer results with billstatus C exist, reading the pct_feetransresult and
 * pct_costtranresult bills. The context-based checks take org, cost account and period from a
 * CalcCheckContext, and each returns whether the query service finds a matching row.
 * queryEverTransferredCostObjects instead filters a given set of cost objects down to those with
 * such results.
 */
package kd.macc.pct.common.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckContext;

public class PctTransferCheckHelper {

    /**
     * An expense transfer bill spans a period range, so it matches when startperiod <= the context
     * period id <= endperiod.
     */
    public static boolean hasExpenseTransferred(CalcCheckContext context) {
        QFilter qOrg = new QFilter("org", QCP.equals, context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", QCP.equals, context.getCostAccountId());
        QFilter qStartPeriod = new QFilter("startperiod", QCP.less_equals, context.getPeriodId());
        QFilter qEndPeriod = new QFilter("endperiod", QCP.large_equals, context.getPeriodId());
        QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.exists("pct_feetransresult", new QFilter[]{qOrg, qCostAccount, qStartPeriod, qEndPeriod, qStatus});
    }

    /**
     * Cost transfer results match on a single period, unlike the range used by the expense check.
     */
    public static boolean hasCostTransferred(CalcCheckContext context) {
        QFilter qOrg = new QFilter("org", QCP.equals, context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", QCP.equals, context.getCostAccountId());
        QFilter qPeriod = new QFilter("period", QCP.equals, context.getPeriodId());
        QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.exists("pct_costtranresult", new QFilter[]{qOrg, qCostAccount, qPeriod, qStatus});
    }

    @Deprecated
    public static boolean hasOrgEverTransferred(Long orgId, Long costAccountId) {
        QFilter qOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qCostAccount = new QFilter("costaccount", QCP.equals, costAccountId);
        QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.exists("pct_feetransresult", new QFilter[]{qOrg, qCostAccount, qStatus});
    }

    /**
     * 从传入的成本对象中挑出结转过的成本对象
     *
     * @param costObjectIds 成本对象ids
     * @return 结转过的成本对象id子集
     */
    public static Set<Long> queryEverTransferredCostObjects(Set<Long> costObjectIds) {
        // A null or empty input returns an empty set without running a query.
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return Collections.emptySet();
        }
        QFilter qCostObject = new QFilter("costobject", QCP.in, costObjectIds);
        QFilter qStatus = new QFilter("billstatus", QCP.equals, "C");
        Set<Long> transferred = new HashSet<>(costObjectIds.size());
        // Streams the DataSet instead of loading a collection; try-with-resources closes it even
        // if reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PctTransferCheckHelper.queryEverTransferredCostObjects",
                "pct_feetransresult", "costobject", new QFilter[]{qCostObject, qStatus}, null)) {
            // Ids repeated across bills collapse in the set, and null ids are skipped. For
            // example, input {1, 2, 3} with status-C bills for 2 and 3 returns {2, 3}.
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("costobject");
                if (id != null) {
                    transferred.add(id);
                }
            }
        }
        return transferred;
    }

}
