/*
 * Defines the steps of a cost calculation run and the factory that builds them for a task type. A
 * step gets its context and result manager through the setters before execute is called.
 */
package kd.macc.pct.algox.calc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.pct.algox.calc.PctCalcTaskType;
import kd.macc.pct.algox.calc.PctCostCalcContext;
import kd.macc.pct.algox.calc.PctCostCalcResultManager;

public interface IPctCalcAction {

	/**
	 * Builds new action instances in list order for each call. The check-only type leaves out the
	 * report header, result clearing and calculation steps, and any other type gets an empty list.
	 */
	static List<IPctCalcAction> create(PctCalcTaskType calcModel) {
		List<IPctCalcAction> actions = new ArrayList<>(10);
		switch (calcModel) {
		case FeeTransCalc:
			actions.add(new PctInitializeAction());// 初始化
			actions.add(new PctCreateCalcReportHeaderAction());// 生成结算报告
			actions.add(new PctCreateCalcRecordAction());// 生成计算单
			actions.add(new PctMaterialLvlCalcAction());
			actions.add(new PctCheckAction());// 结算检查
			actions.add(new PctCalcResultClearAction());// 清除计算结果
			actions.add(new PctCalcAction()); // 进行核算计算
			actions.add(new PctAfterCalcAction()); // 计算后处理
			break;
		case FeeTransCalcCheck:
			actions.add(new PctInitializeAction());// 初始化
			actions.add(new PctCreateCalcRecordAction());// 生成计算单
			actions.add(new PctMaterialLvlCalcAction());
			actions.add(new PctCheckAction());// 结算检查
			actions.add(new PctAfterCalcAction()); // 计算后处理
			break;
		default:
			break;
		}
		return actions;
	}

	void setContext(PctCostCalcContext context);

	void setResultManager(PctCostCalcResultManager resultManager);

	void execute();

}
