/*
 * Value object that the engine's getCalcResult fills from the action outcome and the input
 * arguments, then returns to callers of actPeriodEndCalc and actPeriodEndCalcCheck. calcStatus
 * stays null for a non-check task whose recorder never held a task record.
 */
package kd.macc.pct.algox.calc;

/**
 * 成本计算结果描述数据
 * 
 */

public class PctCostCalcResult {

  /**
   * 是否全部计算成功
   **/
  private boolean allSuccess;

  /**
   * 校验结果Id
   */
  private Long checkResultId;

  /**
   * 任务执行记录Id
   */
  private Long taskRecordId;

  /**
   * 计算进度报告记录ID
   */
  private Long calcReportId;

  /**
   * 运算结束后的任务状态
   */
  private String calcStatus;

  public boolean isAllSuccess() {
    return allSuccess;
  }

  /**
   * getCalcResult sets this after buildResult, so it reflects whether doCalculate finished without
   * throwing.
   */
  public void setAllSuccess(boolean allSuccess) {
    this.allSuccess = allSuccess;
  }

  public Long getCheckResultId() {
    return checkResultId;
  }

  public void setCheckResultId(Long checkResultId) {
    this.checkResultId = checkResultId;
  }

  public Long getTaskRecordId() {
    return taskRecordId;
  }

  public void setTaskRecordId(Long taskRecordId) {
    this.taskRecordId = taskRecordId;
  }

  public Long getCalcReportId() {
    return calcReportId;
  }

  public void setCalcReportId(Long calcReportId) {
    this.calcReportId = calcReportId;
  }

  public String getCalcStatus() {
    return calcStatus;
  }

  public void setCalcStatus(String calcStatus) {
    this.calcStatus = calcStatus;
  }
}
