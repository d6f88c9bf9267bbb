// Stand-in for the fi/cal app's CalBalanceService (called by name through DispatchServiceHelper).
package kd.fi.cal.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Inventory-cost balances: kept in the new period balance table cal_bal or the older cal_balance. */
public class CalBalanceService {

    /** Whether the balances are kept in the new period balance table: cal_bal holds them. */
    public boolean isNewPeriodBal() {
        return QueryServiceHelper.exists("cal_bal", new QFilter[0]);
    }
}
