// Stand-in for the shared cost library's PeriodHelper.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Accounting periods of cost accounts (needs period data). */
public class PeriodHelper {

    /** Current project-cost period of the cost account, 0 when it has none. */
    public static Long getProjectCostAccountCurrentPeriod(Long costAccountId) {
        throw new UnsupportedOperationException("PeriodHelper.getProjectCostAccountCurrentPeriod");
    }

    /** Cost account id to its current project-cost period. */
    public static Map<Long, Long> getProjectCostAccountCurrentPeriod(Set<Long> costAccountIds) {
        throw new UnsupportedOperationException("PeriodHelper.getProjectCostAccountCurrentPeriod");
    }

    /** Start project-cost period of the cost account, 0 when it has none. */
    public static long getProjectCostAccountStartPeriod(Long costAccountId) {
        throw new UnsupportedOperationException("PeriodHelper.getProjectCostAccountStartPeriod");
    }

    /** Cost account id to its current period. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        throw new UnsupportedOperationException("PeriodHelper.getAccountCurrentPeriod");
    }

    public static DynamicObject getCurrentPeriod(long costAccountId) {
        throw new UnsupportedOperationException("PeriodHelper.getCurrentPeriod");
    }

    public static DynamicObject getCurrentPeriodByApp(Long costAccountId, String appNum) {
        throw new UnsupportedOperationException("PeriodHelper.getCurrentPeriodByApp");
    }

    public static Long getNextPeriodId(Long periodId) {
        throw new UnsupportedOperationException("PeriodHelper.getNextPeriodId");
    }

    public static Long getPrePeriodId(Long periodId) {
        throw new UnsupportedOperationException("PeriodHelper.getPrePeriodId");
    }

    public static DynamicObject getPreviousPeriod(Object periodId) {
        throw new UnsupportedOperationException("PeriodHelper.getPreviousPeriod");
    }

    public static Map<Long, DynamicObject> getPeriodById(Long[] periodIds) {
        throw new UnsupportedOperationException("PeriodHelper.getPeriodById");
    }

    /** {begin date, end date} of the period. */
    public static Date[] getPeriodStartAndEndTime(long periodId) {
        throw new UnsupportedOperationException("PeriodHelper.getPeriodStartAndEndTime");
    }

    /** Period id to its end date. */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        throw new UnsupportedOperationException("PeriodHelper.getEndDateByPeriod");
    }

    /** The period type id of the period. */
    public static long getPeriodTypeByProjectPeriodId(long periodId) {
        throw new UnsupportedOperationException("PeriodHelper.getPeriodTypeByProjectPeriodId");
    }

    /** Ids of the periods strictly between the two given periods. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject beginPeriod, DynamicObject endPeriod) {
        throw new UnsupportedOperationException("PeriodHelper.getStart2EndAllPeriodIds");
    }

    /** Bill id to error text, for vouchers not in the current period. */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntity, Map<Long, Long> billToVoucherId) {
        throw new UnsupportedOperationException("PeriodHelper.voucherInCurrentPeriod");
    }
}
