// Stand-in for the shared cost library's settle framework: creates a settle step's task with its context and runs it.
package kd.macc.cad.business.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;

/**
 * Runs one settle step the way the settle flow does: the task class named by the step, a context of
 * org, cost account, period and app (start and end dates from the period, currency from the cost
 * account's calc policy, the step's calc parameter JSON), then doExecute. The result carries the
 * step's status, remark and jump pages; an exception of the task goes to the caller.
 */
public final class SettleTaskRunner {

    private SettleTaskRunner() {
    }

    public static CalcSettleResult run(String taskClass, Long orgId, Long costAccountId, Long periodId, String appnum,
            String calcparam) {
        AbstractSettleTask task;
        try {
            task = (AbstractSettleTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No settle task class " + taskClass, e);
        }
        task.context = buildContext(orgId, costAccountId, periodId, appnum, calcparam);
        return task.doExecute();
    }

    private static CalcSettleContext buildContext(Long orgId, Long costAccountId, Long periodId, String appnum, String calcparam) {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(orgId);
        context.setCostaccountId(costAccountId);
        context.setPeriodId(periodId);
        context.setAppnum(appnum);
        context.setCalcparam(calcparam);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period != null) {
            context.setStartDate(period.getDate("begindate"));
            context.setEndDate(period.getDate("enddate"));
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.id currency",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (account != null && account.getLong("currency") != 0L) {
            context.setCurrencyId(account.getLong("currency"));
        }
        return context;
    }
}
