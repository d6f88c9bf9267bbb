/*
 * Holds the state shared by every action in one run: the skip flag the engine reads after each
 * action, the task recorder whose record supplies the interruption check and final status, and one
 * result object. The calc report is stored on the recorder, not here.
 */
package kd.macc.pct.algox.cost;

import kd.macc.pct.algox.cost.record.CostTransTaskRecorder;
import kd.macc.pct.algox.cost.report.CostTransCalcReportHeader;

/**
 * 描述: 项目成本结转结果管理器
 *
 **/
public class CostTransCalcResultManager {
	/**
	 * 是否跳过下一个动作(策略)
	 */
	private boolean skipNextAction = false;
	/**
	 * 任务记录器
	 */
	private CostTransTaskRecorder taskRecorder = new CostTransTaskRecorder();

	/**
	 * 成本计算结果
	 */
	private CostTransCalcResult result;

	public boolean isSkipNextAction() {
		return skipNextAction;
	}

	public void setSkipNextAction(boolean skipNextAction) {
		this.skipNextAction = skipNextAction;
	}

	public CostTransCalcResult getResult() {
		return result;
	}

	public void setResult(CostTransCalcResult result) {
		this.result = result;
	}

	public CostTransTaskRecorder getTaskRecorder() {
		return taskRecorder;
	}

	public void setTaskRecorder(CostTransTaskRecorder taskRecorder) {
		this.taskRecorder = taskRecorder;
	}

	public CostTransCalcReportHeader getCalcReport() {
		return getTaskRecorder().getCalcReport();
	}

	public void setCalcReport(CostTransCalcReportHeader calcReport) {
		getTaskRecorder().setCalcReport(calcReport);
	}

	/**
	 * Creates the result on first use and returns the same object afterwards; each call resets
	 * allSuccess to true, so callers set the real flag after building.
	 */
	public CostTransCalcResult buildResult() {
		if (result == null) {
			result = new CostTransCalcResult();
		}
		result.setAllSuccess(true);
		return result;
	}
}
