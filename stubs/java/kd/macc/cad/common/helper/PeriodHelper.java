// Stand-in for the shared cost library's PeriodHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods of cost accounts. The project-cost period of an account is its
 * pct_costaccountperiod row (period = current, startperiod = start); cal_sysctrlentity gives the
 * start when that row has none.
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate";

    /** Current project-cost period of the cost account, 0 when it has none. */
    public static Long getProjectCostAccountCurrentPeriod(Long costAccountId) {
        if (costAccountId == null) {
            return 0L;
        }
        for (DynamicObject row : QueryServiceHelper.query("pct_costaccountperiod", "period.id period",
                new QFilter[]{new QFilter("costaccount", "=", costAccountId)})) {
            if (row.getLong("period") != 0L) {
                return row.getLong("period");
            }
        }
        return 0L;
    }

    /** Cost account id to its current project-cost period. */
    public static Map<Long, Long> getProjectCostAccountCurrentPeriod(Set<Long> costAccountIds) {
        Map<Long, Long> periods = new HashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return periods;
        }
        for (DynamicObject row : QueryServiceHelper.query("pct_costaccountperiod", "costaccount.id costaccount,period.id period",
                new QFilter[]{new QFilter("costaccount", "in", costAccountIds)})) {
            if (row.getLong("period") != 0L) {
                periods.putIfAbsent(row.getLong("costaccount"), row.getLong("period"));
            }
        }
        return periods;
    }

    /** Start project-cost period of the cost account, 0 when it has none. */
    public static long getProjectCostAccountStartPeriod(Long costAccountId) {
        if (costAccountId == null) {
            return 0L;
        }
        for (DynamicObject row : QueryServiceHelper.query("pct_costaccountperiod", "startperiod.id period",
                new QFilter[]{new QFilter("costaccount", "=", costAccountId)})) {
            if (row.getLong("period") != 0L) {
                return row.getLong("period");
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id period",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)})) {
            if (row.getLong("period") != 0L) {
                return row.getLong("period");
            }
        }
        return 0L;
    }

    /** Cost account id to its current period. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        Map<Long, Long> periods = new HashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return periods;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount.id costaccount,entry.currentperiod.id period",
                new QFilter[]{new QFilter("entry.costaccount", "in", costAccountIds)})) {
            if (row.getLong("period") != 0L) {
                periods.put(row.getLong("costaccount"), row.getLong("period"));
            }
        }
        return periods;
    }

    /** The cost account's current period (cal_sysctrlentity) as bd_period, or null. */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        return periodOrNull(accountCurrentPeriod(costAccountId));
    }

    /**
     * The cost account's current period in the app as bd_period, or null: the project-cost period
     * for the project app, the account's cal_sysctrlentity period for the others.
     */
    public static DynamicObject getCurrentPeriodByApp(Long costAccountId, String appNum) {
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        return periodOrNull("pct".equals(appNum) ? getProjectCostAccountCurrentPeriod(costAccountId)
                : accountCurrentPeriod(costAccountId));
    }

    /** The period of the same type right after this one (adjustment periods skipped), 0 when none. */
    public static Long getNextPeriodId(Long periodId) {
        return neighbourPeriodId(periodId, true);
    }

    /** The period of the same type right before this one (adjustment periods skipped), 0 when none. */
    public static Long getPrePeriodId(Long periodId) {
        return neighbourPeriodId(periodId, false);
    }

    private static Long neighbourPeriodId(Long periodId, boolean next) {
        DynamicObject period = periodId == null || periodId == 0L ? null : QueryServiceHelper.queryOne("bd_period",
                "periodtype.id periodtype,periodyear,periodnumber", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return 0L;
        }
        int year = period.getInt("periodyear");
        String op = next ? ">" : "<";
        QFilter side = new QFilter("periodyear", op, year)
                .or(new QFilter("periodyear", "=", year).and("periodnumber", op, period.getInt("periodnumber")));
        String order = next ? "periodyear asc,periodnumber asc" : "periodyear desc,periodnumber desc";
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("isadjustperiod", "=", false), side}, order);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    private static DynamicObject periodOrNull(long periodId) {
        return periodId == 0L ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period", PERIOD_FIELDS);
    }

    /** The period of the same period type just before this one (bd_period, adjustment periods skipped), or null. */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        return periodId == null ? null : periodOrNull(getPrePeriodId(Long.valueOf(periodId.toString())));
    }

    /** Id to bd_period for the given ids; unknown and empty ids are left out. */
    public static Map<Long, DynamicObject> getPeriodById(Long[] periodIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        for (Long id : periodIds == null ? new Long[0] : periodIds) {
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject period : BusinessDataServiceHelper.load("bd_period", PERIOD_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)})) {
            result.put(period.getLong("id"), period);
        }
        return result;
    }

    /** {begin date, end date} of the period. */
    public static Date[] getPeriodStartAndEndTime(long periodId) {
        DynamicObject period = periodId == 0L ? null : QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /** Period id to its end date. */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>();
        if (periodIds == null || periodIds.isEmpty()) {
            return endDates;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[]{new QFilter("id", "in", periodIds)})) {
            endDates.put(row.getLong("id"), row.getDate("enddate"));
        }
        return endDates;
    }

    /** The period type id of the period. */
    public static long getPeriodTypeByProjectPeriodId(long periodId) {
        DynamicObject period = periodId == 0L ? null : QueryServiceHelper.queryOne("bd_period", "periodtype.id periodtype",
                new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? 0L : period.getLong("periodtype");
    }

    /** Ids of the periods strictly between the two given periods. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject beginPeriod, DynamicObject endPeriod) {
        List<Object> ids = new ArrayList<>();
        if (beginPeriod == null || endPeriod == null) {
            return ids;
        }
        int begin = beginPeriod.getInt("periodyear") * 100 + beginPeriod.getInt("periodnumber");
        int end = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[]{new QFilter("periodtype", "=", beginPeriod.getLong("periodtype.id")),
                        new QFilter("isadjustperiod", "=", false)}, "periodyear,periodnumber")) {
            int key = row.getInt("periodyear") * 100 + row.getInt("periodnumber");
            if (key > begin && key < end) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Bill id to error text, for bills whose voucher (gl_voucher.period) is not in the current
     * period of the bill's cost account: the project-cost period for the project app's bills
     * (pct_*), else the account's cal_sysctrlentity current period. Unknown vouchers pass.
     */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntity, Map<Long, Long> billToVoucherId) {
        Map<Long, String> errors = new HashMap<>();
        if (billToVoucherId == null || billToVoucherId.isEmpty()) {
            return errors;
        }
        Map<Long, DynamicObject> vouchers = new HashMap<>();
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno,period.id period",
                new QFilter[]{new QFilter("id", "in", billToVoucherId.values())})) {
            vouchers.put(voucher.getLong("id"), voucher);
        }
        String info = ResManager.loadKDString("单据“%1$s”的凭证“%2$s”不在成本账簿当前期间，不能删除。",
                "PeriodHelper_0", "macc-cad-common", new Object[0]);
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id,billno,costaccount.id costaccount",
                new QFilter[]{new QFilter("id", "in", billToVoucherId.keySet())})) {
            DynamicObject voucher = vouchers.get(billToVoucherId.get(bill.getLong("id")));
            if (voucher == null) {
                continue;
            }
            Long costAccountId = bill.getLong("costaccount");
            long current = billEntity.startsWith("pct_") ? getProjectCostAccountCurrentPeriod(costAccountId)
                    : accountCurrentPeriod(costAccountId);
            if (voucher.getLong("period") != current) {
                errors.put(bill.getLong("id"), String.format(info, bill.getString("billno"), voucher.getString("billno")));
            }
        }
        return errors;
    }

    private static long accountCurrentPeriod(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id period",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        return row == null ? 0L : row.getLong("period");
    }
}
