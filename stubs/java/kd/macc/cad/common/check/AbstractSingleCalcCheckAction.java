// Stand-in for the shared cost library's AbstractSingleCalcCheckAction.
package kd.macc.cad.common.check;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    // The check level whose failure stops the calculation; failures of other levels remind.
    static final String LEVEL_NO_PASS = "2";

    private final SingleCalcCheckContext singleCheckContext = new SingleCalcCheckContext();

    protected abstract void doCheck();

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    /**
     * Runs the check, counts a failure in the shared context by its level (level "2" fails, any
     * other level reminds) and records the item's result, level and details in the check report
     * and the task record (see CheckRecorder).
     */
    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        doCheck();
        long elapsed = System.currentTimeMillis() - start;
        CalcCheckContext context = getContext();
        if (context == null) {
            return;
        }
        if (!singleCheckContext.isPass()) {
            if (LEVEL_NO_PASS.equals(singleCheckContext.getCheckLevel())) {
                context.setFailCount(context.getFailCount() + 1);
            } else {
                context.setRemindCount(context.getRemindCount() + 1);
            }
        }
        CheckRecorder.record(context, singleCheckContext, elapsed);
    }

    // Key naming the query for the algo engine: this class and the calling step.
    protected String getAlgoKey(String step) {
        return getClass().getName() + "#" + step;
    }

    // A fresh filter on org, cost account and period, narrowed to the context's production orgs
    // and cost centers when those are given.
    protected QFilter getCommonFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if (!isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        if (!isEmpty(context.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        return filter;
    }

    private static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
