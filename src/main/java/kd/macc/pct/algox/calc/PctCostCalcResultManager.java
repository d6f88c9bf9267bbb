/*
 * Holds per-run state shared by the engine and every calc action: a skip flag the engine reads
 * after each action, the task recorder that holds the task record and calc report, and a result
 * object created on demand. The calc report accessors delegate to the recorder, so replacing the
 * recorder also replaces the report.
 */
package kd.macc.pct.algox.calc;

public class PctCostCalcResultManager {
  // 是否跳过后续动作
  private boolean skipNextAction = false;

  // 任务记录
  private PctTaskRecorder taskRecorder = new PctTaskRecorder();

  // 计算结果
  private PctCostCalcResult result;

  /**
   * 标记是否跳过后续的计算步骤
   */
  public boolean isSkipNextAction() {
    return skipNextAction;
  }

  public void setSkipNextAction(boolean skipNextAction) {
    this.skipNextAction = skipNextAction;
  }

  public PctCostCalcResult getResult() {
    return result;
  }

  public void setResult(PctCostCalcResult result) {
    this.result = result;
  }

  public PctTaskRecorder getTaskRecorder() {
    return taskRecorder;
  }

  public void setTaskRecorder(PctTaskRecorder taskRecorder) {
    this.taskRecorder = taskRecorder;
  }

  public PctCalcReportHeader getCalcReport() {
    return getTaskRecorder().getCalcReport();
  }

  public void setCalcReport(PctCalcReportHeader calcReport) {
    getTaskRecorder().setCalcReport(calcReport);
  }

  /**
   * Reuses any result already stored through setResult and resets allSuccess to true on every
   * call.
   */
  public PctCostCalcResult buildResult() {
    if (result == null) {
      result = new PctCostCalcResult();
    }
    result.setAllSuccess(true);
    return result;
  }

}
