/*
 * Flags cost objects that received audited fee allocation bills after their latest audited project
 * fee transfer, so the transfer can be rerun. doCheck first calls getCheckCostObjectRange, which
 * turns the projectIds check parameter into cost object ids and, as a side effect, fills
 * costObjectNumberMap with their bill numbers for the messages. It then builds two per-object maps
 * of latest audit time. One comes from pct_feetransresult. The other is the later of pct_matalloc
 * and pct_costcenterinalloc. An object is reported only when its transfer time is strictly earlier
 * than its fee time, and any report marks the whole check as failed.
 */
package kd.macc.pct.algox.cost.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

import net.sf.json.JSONArray;

public class NewExpenseAfterExpenseTransCheck extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(NewExpenseAfterExpenseTransCheck.class);

    /**
     * Filled by getCheckCostObjectRange and read in doCheck, so the range query must run first.
     * Entries are only ever added, so a reused instance keeps numbers from earlier runs.
     */
    private Map<Long, String> costObjectNumberMap = new HashMap<>();

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        List<Long> costObjectIds = getCheckCostObjectRange(context);
        // No project ids, or no matching cost object with an active carry method, leaves the
        // result untouched and skips both audit-time queries.
        if (costObjectIds.isEmpty()) {
            return;
        }

        Long currentPeriodId = context.getPeriodId();
        Map<Long, Date> maxTransAuditTimeMap = queryMaxFeeTransAuditTimeByObject(context, costObjectIds, currentPeriodId);
        Map<Long, Date> maxFeeAuditTimeMap = queryMaxFeeAuditTimeByObject(context, costObjectIds, currentPeriodId);

        for (Long costObjectId : costObjectIds) {
            Date maxTransAuditTime = maxTransAuditTimeMap.get(costObjectId);
            Date maxFeeAuditTime = maxFeeAuditTimeMap.get(costObjectId);
            // Objects that were never transferred, or that have no audited fee bills, are skipped.
            // Flagging needs the transfer to be strictly earlier: transfer 10:00 and fee bill
            // 10:05 is flagged, while equal times are not.
            if ((maxTransAuditTime == null) || (maxFeeAuditTime == null) || (!maxTransAuditTime.before(maxFeeAuditTime))) {
                continue;
            }

            // Falls back to the numeric id as text when the object has no entry in the number map.
            String costObjectNumber = this.costObjectNumberMap.getOrDefault(costObjectId, String.valueOf(costObjectId));
            String checkDesc = String.format(ResManager.loadKDString("成本核算对象“%1$s”项目费用结转后存在新增费用单据，请重新执行项目费用结转。",
                    "NewExpenseAfterExpenseTransCheck_0", "macc-pct", new Object[0]), new Object[]{costObjectNumber});

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(checkDesc);
            getSingleCheckContext().getCheckDetailResult().add(info);
        }


        // The summary message and the failed flag are set once, after all objects are checked, and
        // only if at least one detail line was added.
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            getSingleCheckContext().setCheckResult(
                    ResManager.loadKDString("存在成本核算对象在项目费用结转后新增了费用单据，请确认。",
                            "NewExpenseAfterExpenseTransCheck_1", "macc-pct", new Object[0]));
            getSingleCheckContext().setPass(false);
        }
    }

    /**
     * Missing or empty projectIds returns an empty list. Each element is read with optLong, so a
     * non-numeric element becomes 0 rather than raising an error.
     */
    private List<Long> getCheckCostObjectRange(CalcCheckContext context) {
        JSONArray projectIdsArray = context.getCheckParamJs().optJSONArray("projectIds");
        List<Long> projectIds = new ArrayList<>();
        if (projectIdsArray != null) {
            for (int i = 0; i < projectIdsArray.size(); i++) {
                projectIds.add(projectIdsArray.optLong(i));
            }
        }
        if (projectIds.isEmpty()) {
            return new ArrayList<>();
        }

        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qProject = new QFilter("projectnumber", "in", projectIds);


        String selectFields = "id,billno,wbs,wbs.feecarrymethod,projectnumber.feecarrymethod";

        List<Long> result = new ArrayList<>(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet("NewExpenseAfterExpenseTransCheck_costobject",
                "cad_costobject", selectFields, new QFilter[]{qOrg, qCostAccount, qProject}, null)) {
            for (final Row row : ds) {
                String feecarrymethod;
                final Long wbsId = row.getLong("wbs");

                // A cost object with no WBS, meaning a null or 0 id, takes the carry method from
                // its project. Otherwise the WBS's own method wins.
                if (wbsId == null || wbsId == 0L) {

                    feecarrymethod = row.getString("projectnumber.feecarrymethod");
                } else {
                    feecarrymethod = row.getString("wbs.feecarrymethod");
                }
                // Only objects whose fee carry method is non-blank and not "NOT" are checked and
                // given a number-map entry.
                if (StringUtils.isNotBlank(feecarrymethod) && !"NOT".equals(feecarrymethod)) {
                    Long id = row.getLong("id");
                    result.add(id);
                    this.costObjectNumberMap.put(id, row.getString("billno"));
                }
            }
        }
        return result;
    }

    /**
     * Considers only audited transfer results (status "C") whose endperiod is at or before the
     * current period. Grouping by cost object with max yields at most one time per object.
     */
    private Map<Long, Date> queryMaxFeeTransAuditTimeByObject(CalcCheckContext context, List<Long> costObjectIds,
                                                              Long currentPeriodId) {
        QFilter qCostObject = new QFilter("costobject", "in", costObjectIds);
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        QFilter qPeriod = new QFilter("endperiod", "<=", currentPeriodId);

        Map<Long, Date> result = new HashMap<>();
        try (DataSet rawDs = QueryServiceHelper.queryDataSet("feetrans_audittime", "pct_feetransresult",
                "costobject,auditdate", new QFilter[]{qCostObject, qOrg, qCostAccount, qStatus, qPeriod}, null)) {
            // The grouped DataSet is a separate object from rawDs, so it is closed in the finally
            // block while try-with-resources closes rawDs.
            DataSet ds = rawDs.groupBy(new String[]{"costobject"}).max("auditdate").finish();
            try {
                for (Row row : ds) {
                    Long costobjectId = row.getLong("costobject");
                    Date auditTime = row.getDate("auditdate");
                    if (costobjectId == null || auditTime == null) {
                        continue;
                    }
                    result.put(costobjectId, auditTime);
                }
            } finally {
                ds.close();
            }
        }
        return result;
    }

    /**
     * Combines two bill types into one map of the latest audit time per cost object. Example: a
     * material allocation audited on the 3rd and an internal allocation audited on the 5th give
     * the 5th.
     */
    private Map<Long, Date> queryMaxFeeAuditTimeByObject(CalcCheckContext context, List<Long> costObjectIds,
                                                         Long currentPeriodId) {
        Map<Long, Date> result = new HashMap<>();

        QFilter[] matFilters = buildCommonFilters(context, costObjectIds, currentPeriodId,
                "entryentity.costobejctentry");

        try (DataSet matRawDs = QueryServiceHelper.queryDataSet("matalloc_audittime", "pct_matalloc",
                "entryentity.costobejctentry costobject,auditdate", matFilters, null)) {
            DataSet matDs = matRawDs.groupBy(new String[]{"costobject"}).max("auditdate").finish();
            try {
                for (Row row : matDs) {
                    Long costobjectId = row.getLong("costobject");
                    Date auditTime = row.getDate("auditdate");
                    if (costobjectId == null || auditTime == null) {
                        continue;
                    }
                    // Each grouped source already has one row per object, so merge only decides
                    // between the two sources by keeping the later date.
                    result.merge(costobjectId, auditTime, (a, b) -> a.after(b) ? a : b);
                }
            } finally {
                matDs.close();
            }
        }


        QFilter[] innerFilters = buildCommonFilters(context, costObjectIds, currentPeriodId,
                "entryentity.costobject");

        try (DataSet innerRawDs = QueryServiceHelper.queryDataSet("inneralloc_audittime", "pct_costcenterinalloc",
                "entryentity.costobject as costobject,auditdate", innerFilters, null)) {
            DataSet innerDs = innerRawDs.groupBy(new String[]{"costobject"}).max("auditdate").finish();
            try {
                for (Row row : innerDs) {
                    Long costobjectId = row.getLong("costobject");
                    Date auditTime = row.getDate("auditdate");
                    if (costobjectId == null || auditTime == null) {
                        continue;
                    }
                    result.merge(costobjectId, auditTime, (a, b) -> a.after(b) ? a : b);
                }
            } finally {
                innerDs.close();
            }
        }
        return result;
    }

    /**
     * Uses the same org, cost account and audited-status filters as the transfer query, but
     * filters on "period" instead of "endperiod" and takes the cost object field path from the
     * caller.
     */
    private QFilter[] buildCommonFilters(CalcCheckContext context, List<Long> costObjectIds,
                                         Long currentPeriodId, String costObjectField) {
        QFilter qCostObject = new QFilter(costObjectField, "in", costObjectIds);
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        QFilter qPeriod = new QFilter("period", "<=", currentPeriodId);
        return new QFilter[]{qCostObject, qOrg, qCostAccount, qStatus, qPeriod};
    }
}
