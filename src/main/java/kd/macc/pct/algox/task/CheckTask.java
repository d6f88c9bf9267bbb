/*
 * Runnable task that parses its JSON parameter into PctCostCalcArgs and passes them to a new
 * PctCostCalcEngine's actPeriodEndCalcCheck.
 */
package kd.macc.pct.algox.task;

import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctCostCalcEngine;

public class CheckTask extends TaskRunning {

	
	public CheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
    	PctCostCalcArgs args = PctCostCalcArgs.fromJSONString(param);
    	PctCostCalcEngine costCalcEngine = new PctCostCalcEngine();
		costCalcEngine.actPeriodEndCalcCheck(args);
    }
}
