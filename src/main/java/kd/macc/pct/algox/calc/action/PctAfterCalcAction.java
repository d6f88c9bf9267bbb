/*
 * Final step of a calculation run. It marks the period-end result task detail as running,
 * completes the task record header, marks the detail as done, and then copies the stored task
 * record into the calculation report. In check-only runs the header is promoted from running to
 * done and is given the check result id as its next-page parameter. In full runs the elapsed time,
 * check failures and cost object counts are written. The overall status is chosen from failures
 * and the entry rows' sub-statuses.
 */
package kd.macc.pct.algox.calc.action;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.pct.algox.calc.PctCalcTaskType;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctTaskRecordEntryRow;
import kd.macc.pct.algox.calc.PctTaskRecordHeader;
import kd.macc.pct.algox.calc.PctTaskRecorder;
import kd.macc.pct.algox.task.TaskConfigConstant;
import kd.macc.pct.algox.utils.CalcReportHelper;
import kd.macc.pct.algox.utils.PctAlgoxCheckHelper;

import net.sf.json.JSONObject;

/**
 * 计算后处理
 */
public class PctAfterCalcAction extends AbstractPctCalcAction {

	private final static Log logger = LogFactory.getLog(PctAfterCalcAction.class);

	private PctTaskRecorder taskRecorder;

	@Override
	protected void doExecute() {
		String logUniqueKey = getContext().getInputArgs().getGetLogUniqueKey();

		LogUtils.logInfo(logUniqueKey, logger, "ActAfterCalcAction.doExecute() begin");

		this.taskRecorder = getResultManager().getTaskRecorder();
		this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_RESULT, "2");// 开始执行

		if (getContext().getTaskType() == PctCalcTaskType.FeeTransCalcCheck) {
			afterCheckOnly();
		} else {
			afterCalc();
		}

		this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_RESULT, "4");// 执行完成

		syncCalcReport();
	}

	private void afterCheckOnly() {
		PctTaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
		if (null != taskRecord) {
			// Only a header still in status 2 moves to 4; any other status, such as a failure that
			// was already set, is kept.
			if ("2".equals(taskRecord.getStatus())) {
				taskRecord.setStatus("4");
				taskRecord.setDirtyFlag("Status");
			}

			JSONObject subPagePara = new JSONObject();
			subPagePara.accumulate("checkResultId", getContext().getInputArgs().getCheckResultId());
			taskRecord.setNextPagePara(subPagePara.toString());
			// Each field changed before saveHeader is named with setDirtyFlag.
			taskRecord.setDirtyFlag("NextPagePara");

			getResultManager().getTaskRecorder().saveHeader();
		}
	}

	private void afterCalc() {
		this.updateTaskRecord();
	}

	private void updateTaskRecord() {
		// 用时
		Long time = TimeUtils.getSecondTime(this.taskRecorder.getTaskRecord().getStartTime(), new Date());
		// An elapsed time of zero seconds is raised to 1.
		if (Long.compare(0L, time) == 0) {
			time = 1L;
		}
		taskRecorder.getTaskRecord().setTime(time);

		int failCount = PctAlgoxCheckHelper.getCheckFailCount(getContext().getInputArgs().getCheckResultId());
		PctCostCalcArgs args = getContext().getInputArgs();
		JSONObject pagePara = new JSONObject();
		pagePara.accumulate("orgId", args.getOrgId());
		pagePara.accumulate("costAccountId", args.getCostAccountId());
		pagePara.accumulate("periodId", args.getPeriodId());
		pagePara.accumulate("time", time);
		pagePara.accumulate("checkFailCount", failCount);
		pagePara.accumulate("checkResultId", getContext().getInputArgs().getCheckResultId());
		pagePara.accumulate("calcReportId", args.getCalcReportId());
		pagePara.accumulate("currencyId", args.getCurrencyId());
		pagePara.accumulate("srcCalcJsonStr", args.getSrcCalcJsonStr());

		PctTaskRecordHeader taskRecord = this.taskRecorder.getTaskRecord();

		List<Set<Long>> matList = getContext().getTransferRelationResult().getCostObjectLevelList();
		int coSize = 0;
		// Counts every cost object across all levels; for example, levels {1,2} and {3} give
		// coSize 3.
		for (Set<Long> tmp : matList) {
			coSize += tmp.size();
		}
		// Any failed check counts every cost object as failed, sets the time to 0 and sets status
		// 3, whatever the entry rows say.
		if (failCount > 0) {
			// 失败
			int failCcCount = coSize;
			pagePara.accumulate("failCcCount", failCcCount);
			pagePara.accumulate("successCcCount", 0);
			pagePara.accumulate("successCoCount", 0);
			taskRecorder.getTaskRecord().setTime(0L);
			taskRecord.setStatus("3");
		} else {
			pagePara.accumulate("failCcCount", 0);
			int successCoCount = coSize;
			pagePara.accumulate("successCoCount", successCoCount);
			pagePara.accumulate("successCcCount", successCoCount);

			// 对结果明细表进行检查状态判断
			Map<Long, PctTaskRecordEntryRow> entryRows = taskRecord.getEntryRows();
			boolean isWarn = false;
			boolean isError = false;
			for (PctTaskRecordEntryRow row : entryRows.values()) {
				// Sub-status 3 marks an error and 7 a warning; an error takes priority over any
				// number of warnings.
				if ("3".equals(row.getSubStatus())) {
					isError = true;
				} else if ("7".equals(row.getSubStatus())) {
					isWarn = true;
				}
			}

			if (isError) {
				taskRecord.setStatus("3"); // 失败
				// put replaces the value stored earlier under this key, while accumulate on an
				// existing key would turn the value into an array.
				pagePara.put("successCcCount", 0);
			} else if (isWarn) {
				taskRecord.setStatus("5"); // 告警
			} else {
				taskRecord.setStatus("4"); // 正常
			}

		}
		taskRecord.setNextPagePara(pagePara.toString());
		taskRecord.setProgress(100);

		taskRecord.setDirtyFlag("Time");
		taskRecord.setDirtyFlag("NextPagePara");
		taskRecord.setDirtyFlag("Progress");
		taskRecord.setDirtyFlag("Status");

		this.taskRecorder.saveHeader();
	}

	/**
	 * 更新结算报告内容
	 * 
	 */
	private void syncCalcReport() {
		Long taskRecordId = getContext().getInputArgs().getTaskRecordId();
		Long calcReportId = getContext().getInputArgs().getCalcReportId();
		// Without a task record id or a report id there is nothing to sync, so this returns
		// without loading anything.
		if (taskRecordId == null || calcReportId == null) {
			return;
		}
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
		if (taskRecord != null) {
			CalcReportHelper.updateCalcRreport(calcReportId, taskRecord);
		}
	}

}
