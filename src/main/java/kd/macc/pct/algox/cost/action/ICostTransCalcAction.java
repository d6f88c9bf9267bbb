/*
 * Defines one step of a project cost transfer run and a factory that assembles the steps for a
 * task type. Each action receives a context and a result manager through its setters and does its
 * work in execute. create returns new action instances in a fixed order, with the initialize
 * action first in both lists.
 */
package kd.macc.pct.algox.cost.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.pct.algox.cost.CostTransCalcContext;
import kd.macc.pct.algox.cost.CostTransCalcResultManager;
import kd.macc.pct.algox.cost.CostTransCalcTaskType;

public interface ICostTransCalcAction {

    /**
     * 执行项目成本结转动作
     */
    void execute();

    void setContext(CostTransCalcContext context);

    void setResultManager(CostTransCalcResultManager resultManager);

    static List<ICostTransCalcAction> create(CostTransCalcTaskType calcModel) {
        List<ICostTransCalcAction> actions = new ArrayList<>(10);

        // A full calculation gets eight actions; a check task gets five, leaving out report header
        // creation, result clearing and the calculation itself. Any other task type yields an
        // empty list.
        switch (calcModel) {
            case CostTransCalc: {
                actions.add(new CostTransInitializeAction());
                actions.add(new CostTransCreateCalcReportHeaderAction());
                actions.add(new CostTransCreateCalcRecordAction());
                actions.add(new CostTransDataPrepareAction());
                actions.add(new CostTransCheckAction());
                actions.add(new CostTransCalcResultClearAction());
                actions.add(new CostTransCalcAction());
                actions.add(new CostTransAfterCalcAction());
            }
                break;
            case CostTransCalcCheck: {
                actions.add(new CostTransInitializeAction());
                actions.add(new CostTransCreateCalcRecordAction());
                actions.add(new CostTransDataPrepareAction());
                actions.add(new CostTransCheckAction());
                actions.add(new CostTransAfterCalcAction());
            }
                break;
            default:
                break;
        }
        return actions;
    }
}
