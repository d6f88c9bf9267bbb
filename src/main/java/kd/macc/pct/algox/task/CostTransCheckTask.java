/*
 * Runnable task that parses the same CostTransCalcArgs as CostTransCalcTask but runs
 * actCostTransCheck; its log texts match that class and differ only by the logger name.
 */
package kd.macc.pct.algox.task;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcEngine;

public class CostTransCheckTask extends TaskRunning {

	private static final Log logger = LogFactory.getLog(CostTransCheckTask.class);

	public CostTransCheckTask(String param) {
		super(param);
	}

	@Override
	protected void doTask(String param) {

		logger.info("项目成本结转参数原始：{}", param);
		CostTransCalcArgs args = CostTransCalcArgs.fromJSONString(param);
		logger.info("项目成本结转转换后参数：{}", JSON.toJSONString(args));

		CostTransCalcEngine costCalcEngine = new CostTransCalcEngine();
		costCalcEngine.actCostTransCheck(args);
	}
}
