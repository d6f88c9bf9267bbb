/*
 * Runs a project cost carry-over job either as a full calculation (actCostTrans) or as a
 * check-only pass (actCostTransCheck). Each path builds a context for its task type and runs the
 * action chain that ICostTransCalcAction.create returns for that type. doCalculate gives every
 * action the same context and CostTransCalcResultManager, stopping early on interruption or when
 * an action sets the skip flag, and getCalcResult turns the manager and context counts into a
 * status code. Exceptions are written into the sca_taskrecord record and returned as a failed
 * result instead of being rethrown. Only the full run releases the COST_TRANSFER mutex, deletes
 * the 999999 rows and refreshes the calc report.
 */
package kd.macc.pct.algox.cost;

import java.util.Date;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.BatchExcuteHelper;
import kd.macc.pct.algox.cost.action.ICostTransCalcAction;
import kd.macc.pct.algox.cost.record.CostTransTaskRecordHeader;
import kd.macc.pct.algox.utils.CalcReportHelper;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

import net.sf.json.JSONObject;

/**
 * 描述: 项目成本结转算法引擎
 **/
public class CostTransCalcEngine {

	private static final Log logger = LogFactory.getLog(CostTransCalcEngine.class);

	/**
	 * 执行成本结转
	 * 
	 * @param costCalcArgs
	 * @return 结转结果
	 */
	public CostTransCalcResult actCostTrans(CostTransCalcArgs costCalcArgs) {
		logger.info(buildLogMessage("ActCostTrans", costCalcArgs));
		// 1. 初始化执行的上下文
		CostTransCalcContext context = new CostTransCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(CostTransCalcTaskType.CostTransCalc);

		context.setTaskConfigId(CostTransCalcConstants.COSTTRANSTASK);
		CostTransCalcResultManager resultManager = new CostTransCalcResultManager();
		// Any exception from the chain is written to the task record as a failure and turned into
		// a result with status 3 instead of propagating.
		try {
			long start = System.currentTimeMillis();
			logger.info("项目成本结转开始：");
			CostTransCalcResult doCalculateResult = doCalculate(context, resultManager);
			logger.info("项目成本结转总耗时：{}", System.currentTimeMillis() - start);
			return doCalculateResult;
		} catch (Exception e) {
			logger.error("项目成本结转报错：", e);
			String errorMsg = writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
			CostTransCalcResult result = getCalcResult(context, resultManager, false, errorMsg);
			return result;
		} finally {
			// This block runs after both the success and the failure path, so the mutex taken for
			// this cost account is released either way.
			logger.info("CostTrans-释放网控");
			// Cleanup runs on this thread, so it has finished before the mutex is released.
			try {
				// Deletion errors are caught and only logged, so they cannot skip the mutex
				// release and report refresh below.
				deleteCostTransResult(costCalcArgs);
			} catch (Exception e) {
				logger.error("项目成本结转删除999999标识记录报错：", e);
			}
			// 释放网控
			PctMutexHelper.releaseMutex(PctMutexEnum.COST_TRANSFER, costCalcArgs.getCostAccountId());

			// 计算报告更新
			DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(costCalcArgs.getTaskRecordId(),
					"sca_taskrecord");
			// The report refresh reads the record as saved, including any failed status written by
			// writeErroToTaskRecord; a record that cannot be loaded skips it.
			if (taskRecord != null) {
				CalcReportHelper.updateCostTransCalcReport(costCalcArgs.getCalcReportId(), taskRecord);
			}
		}
	}

	/**
	 * 执行成本结转检查
	 * 
	 * @param costCalcArgs
	 * @return 检查结果
	 */
	public CostTransCalcResult actCostTransCheck(CostTransCalcArgs costCalcArgs) {
		logger.info(buildLogMessage("CostTransCheck", costCalcArgs));
		// Forcing checkWay 0 and calc false marks the arguments as check-only before any action
		// reads them; unlike actCostTrans, this path has no finally block, so no mutex release,
		// 999999 cleanup or report refresh happens here.
		costCalcArgs.setCheckWay(0);
		costCalcArgs.setCalc(false);
		// 1. 初始化执行的上下文
		CostTransCalcContext context = new CostTransCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(CostTransCalcTaskType.CostTransCalcCheck);

		context.setTaskConfigId(CostTransCalcConstants.COSTTRANSTASK);
		CostTransCalcResultManager resultManager = new CostTransCalcResultManager();
		try {
			CostTransCalcResult calcResult = doCalculate(context, resultManager);
			return calcResult;
		} catch (Exception e) {
			logger.error(e);
			String errorMsg = writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
			CostTransCalcResult result = getCalcResult(context, resultManager, false, errorMsg);
			return result;
		}
	}

	/**
	 * Runs the chain in order, sharing one context and one result manager. Before each action,
	 * once the manager holds a task record, it asks CalcCheckHelper whether that record was
	 * interrupted; if so it sets status 99 and stops. After each action it stops if that action
	 * asked to skip the rest. Reaching this point counts as success, so the returned status comes
	 * from the task record.
	 */
	private CostTransCalcResult doCalculate(CostTransCalcContext context, CostTransCalcResultManager resultManager) {
		// 2. 构建执行策略链
		logger.info("context.getTaskType() " + context.getTaskType());
		List<ICostTransCalcAction> actions = ICostTransCalcAction.create(context.getTaskType());
		logger.info("context.getTaskType() " + actions.size());
		for (ICostTransCalcAction action : actions) {

			CostTransTaskRecordHeader taskRecord = resultManager.getTaskRecorder().getTaskRecord();
			if (taskRecord != null) {
				boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
				if (interrupt) {
					resultManager.getTaskRecorder().getTaskRecord().setStatus("99");
					break;
				}
			}
			// 3. 准备数据
			action.setContext(context);
			action.setResultManager(resultManager);
			// 4. 逐个执行策略
			logger.info("项目成本结转doAction：{}，开始", action.getClass());
			long start = System.currentTimeMillis();
			action.execute();
			logger.info("项目成本结转doAction结束：{}，耗时：{}", action.getClass(), System.currentTimeMillis() - start);
			// 5.判断是否中断
			if (resultManager.isSkipNextAction()) {
				break;
			}
		}
		// 6. 返回最终执行结果
		return getCalcResult(context, resultManager, true);
	}

	private CostTransCalcResult getCalcResult(CostTransCalcContext context, CostTransCalcResultManager resultManager,
			boolean isSuccess) {
		return getCalcResult(context, resultManager, isSuccess, null);
	}

	/**
	 * Check runs map counts to a status: any no-pass item gives 3, otherwise any reminder gives 7,
	 * otherwise 4; for example 0 no-pass items and 2 reminders yield 7. Full runs take the task
	 * record's status on success (99 after an interruption) and 3 on failure. buildResult resets
	 * allSuccess to true, so the flag is overwritten right after it.
	 */
	private CostTransCalcResult getCalcResult(CostTransCalcContext context, CostTransCalcResultManager resultManager,
			boolean isSuccess, String errorMsg) {
		CostTransCalcResult result = resultManager.buildResult();
		result.setAllSuccess(isSuccess);
		if (context.getTaskType() == CostTransCalcTaskType.CostTransCalcCheck) {
			String checkStatus = "4";
			if (context.getCheckNoPassCount() != null && context.getCheckNoPassCount() > 0) {
				checkStatus = "3";
			} else if (context.getCheckRemaindCount() != null && context.getCheckRemaindCount() > 0) {
				checkStatus = "7";
			}
			result.setCalcStatus(checkStatus);
		} else {
			if (isSuccess) {
				result.setCalcStatus(resultManager.getTaskRecorder().getTaskRecord().getStatus());
			} else {
				result.setCalcStatus("3");
			}
		}
		result.setCalcReportId(context.getInputArgs().getCalcReportId());
		result.setCheckResultId(context.getInputArgs().getCheckResultId());
		result.setTaskRecordId(context.getInputArgs().getTaskRecordId());
		if (!isSuccess && StringUtils.isNotEmpty(errorMsg)) {
			result.setErrorMsg(errorMsg);
		}

		return result;
	}

	/**
	 * 异常记录到任务记录
	 *
	 */
	private String writeErroToTaskRecord(Long taskRecordId, Exception ex, CostTransCalcArgs args) {
		if (taskRecordId == null || ex == null) {
			return "";
		}

		String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员。", "CostTransCalcEngine_0", "macc-pct",
				new Object[0]);
		String errInfo = this.wrapExceptionErrorInfo(ex);
		// 异常判断
		if (ex instanceof KDBizException) {
			if (!StringUtils.isEmpty(ex.getMessage())) {
				errormsg = ex.getMessage();
				errInfo = ex.getMessage();
			}
		} else if (ex instanceof AlgoException) {
			// i counts down from 5 and the loop breaks once it goes below zero, so at most six
			// causes are inspected; a KDBizException seven levels down is not reached.
			int i = 5;
			Throwable ex2 = (Throwable) ex;
			while (ex2.getCause() != null) {
				ex2 = ex2.getCause();
				if (ex2 instanceof KDBizException) {
					break;
				}
				if (--i < 0) {
					break;
				}
			}
			if (ex2 instanceof KDBizException && !StringUtils.isEmpty(ex2.getMessage())) {
				errormsg = ex2.getMessage();
				errInfo = ex2.getMessage();
			}
		}
		// The short message goes into the errInfo parameter and the stack-trace text into
		// subParam, so the entry detail shows the message while subparam_tag collects the full
		// trace.
		writeErrorTaskRecordByParam(taskRecordId, args, errormsg, errInfo, null);

		return errormsg;
	}

	/**
	 * Marks the task record failed at 100% progress, with the seconds elapsed since starttime. It
	 * rewrites nextpagepara from the arguments and marks one entry row failed before saving, and
	 * does nothing if the record cannot be loaded.
	 */
	private void writeErrorTaskRecordByParam(Long taskRecordId, CostTransCalcArgs args, String errInfo, String subParam,
			String subNextEntity) {

		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId,
				"sca_taskrecord",
				"id,progress,time,starttime,status,nextpagepara,entryentity.seq,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag");
		if (record == null) {
			return;
		}
		Long time = PctAlgoxTimeUtils.getSecond(record.getDate("starttime"), new Date());
		// 完成时间可能为0秒，这里处理一下，超过1秒的做真实时间，不到1秒按1秒处理
		if (Long.compare(0L, time) == 0) {
			time = 1L;
		}

		// 更新任务状态
		record.set("progress", 100);
		record.set("time", time);
		record.set("status", "3");
		// 更新作业参数
		if (args != null) {
			// nextpagepara carries the same status 3 and a checkFailCount of 0, plus the org, cost
			// account, period, check result and report ids taken from the arguments.
			JSONObject pagePara = new JSONObject();
			pagePara.accumulate("orgId", args.getOrgId());
			pagePara.accumulate("costAccountId", args.getCostAccountId());
			pagePara.accumulate("periodId", args.getPeriodId());
			pagePara.accumulate("time", time);
			pagePara.accumulate("checkFailCount", 0);
			pagePara.accumulate("calcStatus", "3");
			pagePara.accumulate("checkResultId", args.getCheckResultId());
			pagePara.accumulate("calcReportId", args.getCalcReportId());
			record.set("nextpagepara", pagePara.toString());
		}
		// 更新分录
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		DynamicObject doingEntry = null;
		// Chooses the entry to fail: the first one with substatus 2 wins at once, otherwise the
		// first with substatus 1. For example, statuses 1,1,2 pick the third row and statuses 1,0
		// pick the first.
		for (DynamicObject entry : entrys) {
			// 计算中
			if ("2".equals(entry.getString("substatus"))) {
				doingEntry = entry;
				break;
			}
			if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
				doingEntry = entry;
			}
		}
		// With no running or pending entry the last row is used; an empty collection gets a new
		// row named as a failure so the error is still recorded on an entry.
		if (doingEntry == null) {
			if (!entrys.isEmpty()) {
				doingEntry = entrys.get(entrys.size() - 1);
			} else {
				doingEntry = entrys.addNew();
				doingEntry.set("subname", ResManager.loadKDString("计算失败", "CostTransCalcEngine_1",
						"macc-pct", new Object[0]));
				doingEntry.set("seq", entrys.size() + 1);
			}
		}
		if (doingEntry != null) {
			// An entry that never started gets a start time and a subtime of 1, so the failed step
			// shows a nonzero duration.
			if (doingEntry.getInt("subtime") == 0) {
				doingEntry.set("substarttime", new Date());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", "3");
			doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
			if (StringUtils.isNotEmpty(subNextEntity)) {
				doingEntry.set("subnextentity", subNextEntity);
			}
			String infoMsg = doingEntry.getString("subparam_tag");
			// subparam_tag normally accumulates, appending the new text to what the entry already
			// holds (null counts as empty); only the cal_calculateoutrpt target replaces it. The
			// result is capped at 2,000,000 characters.
			if (StringUtils.isNotEmpty(subNextEntity)
					&& "cal_calculateoutrpt".equals(subNextEntity)) {
				infoMsg = subParam;
			} else {
				infoMsg = (infoMsg == null ? "" : infoMsg) + subParam;
			}
			// The hint pointing to the detail button is set only when the message contains the
			// generic exception wording, which the default message does; a business message clears
			// it.
			if (errInfo.contains(
					ResManager.loadKDString("出现异常", "CostTransCalcEngine_2", "macc-pct", new Object[0]))) {
				doingEntry.set("subparam", ResManager.loadKDString("请点击右边按钮查看详情。",
						"CostTransCalcEngine_3", "macc-pct", new Object[0]));
			} else {
				doingEntry.set("subparam", "");
			}
			doingEntry.set("subparam_tag",
					org.apache.commons.lang3.StringUtils.substring(infoMsg, 0, 2000000));
		}

		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/**
	 * Builds the detail text: the first line is the cause's message when there is a cause,
	 * otherwise the exception's localized message or an empty string, followed by a newline and
	 * the full stack trace.
	 */
	public String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
				: ex.getCause().getMessage();
		erroStr.append(errormsg).append("\n");
		erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
		return erroStr.toString();
	}

	/**
	 * Removes carry-over result rows for this run's org and period whose cost account is 999999,
	 * deleting them in batches of 500.
	 */
	private void deleteCostTransResult(CostTransCalcArgs costCalcArgs) {
		QFilter filter = new QFilter("org", "=", costCalcArgs.getOrgId());
		filter.and("costaccount", "=", 999999L);
		filter.and("period", "=", costCalcArgs.getPeriodId());
		BatchExcuteHelper.batchDelete("pct_costtranresult", filter, 500, true);
		logger.info("【项目成本结转】删除成本结转结果单中999999标识的记录");
	}

	private String buildLogMessage(String methodName, CostTransCalcArgs costCalcArgs) {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("项目成本结转-", "CostTransCalcEngine_4", "macc-pct", new Object[0]))
				.append(methodName).append(": ");

		sb.append("isCalc=").append(costCalcArgs.getCalc()).append(", ");
		sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
		sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
		sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
		sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");

		return sb.toString();
	}

}
