/*
 * Carries the outcome returned by CostTransCalcEngine: the success flag, status code and error
 * message, plus the task record, check result and calc report ids copied from the input arguments.
 */
package kd.macc.pct.algox.cost;

/**
 * 描述: 项目成本结转结果
 *
 **/
public class CostTransCalcResult {
	private boolean allSuccess;
	private Long checkResultId;
	private Long taskRecordId;
	private Long calcReportId;
	/**
	 * Status code as set by the engine: 3 for failure, 4 or 7 for passed checks, or the task
	 * record's own status after a full run.
	 */
	private String calcStatus;
	private String errorMsg;

	public boolean isAllSuccess() {
		return allSuccess;
	}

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

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
