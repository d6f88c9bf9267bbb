/*
 * Runnable task that logs its raw JSON parameter, converts it to CostTransCalcArgs, logs those
 * args re-serialized with fastjson, and passes them to a new CostTransCalcEngine's actCostTrans.
 */
package kd.macc.pct.algox.task;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcEngine;

public class CostTransCalcTask extends TaskRunning {

	private static final Log logger = LogFactory.getLog(CostTransCalcTask.class);

	public CostTransCalcTask(String param) {
		super(param);
	}

	@Override
	protected void doTask(String param) {

		logger.info("项目成本结转参数原始：{}", param);
		CostTransCalcArgs args = CostTransCalcArgs.fromJSONString(param);
		logger.info("项目成本结转转换后参数：{}", JSON.toJSONString(args));

		CostTransCalcEngine costCalcEngine = new CostTransCalcEngine();
		costCalcEngine.actCostTrans(args);
	}
}
