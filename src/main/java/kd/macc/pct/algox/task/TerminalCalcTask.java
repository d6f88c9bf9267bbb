/*
 * Runnable task that logs its raw JSON parameter, parses it into PctCostCalcArgs, logs the parsed
 * args via fastjson, and passes them to a new PctCostCalcEngine's actPeriodEndCalc.
 */
package kd.macc.pct.algox.task;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctCostCalcEngine;

public class TerminalCalcTask extends TaskRunning {

	private static final Log logger = LogFactory.getLog(TerminalCalcTask.class);

	public TerminalCalcTask(String param) {
		super(param);
	}

	@Override
	protected void doTask(String param) {

		logger.info("期末参数原始：{}", param);
		PctCostCalcArgs args = PctCostCalcArgs.fromJSONString(param);
		logger.info("期末转换后参数：{}", JSON.toJSONString(args));

		PctCostCalcEngine costCalcEngine = new PctCostCalcEngine();
		costCalcEngine.actPeriodEndCalc(args);
	}
}
