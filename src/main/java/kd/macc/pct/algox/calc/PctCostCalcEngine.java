/*
 * Runs project fee carry-forward and its pre-check as a sequence of actions chosen by task type.
 * Each public entry point builds a PctCostCalcContext from the arguments. doCalculate then runs
 * the actions in order, and they all share that context and one PctCostCalcResultManager, whose
 * skip flag and task recorder steer the loop. getCalcResult turns the manager's state into the
 * returned result. When an exception reaches an entry point, the failure is written onto the
 * sca_taskrecord record and a result with allSuccess false is returned instead of rethrowing.
 */
package kd.macc.pct.algox.calc;

import java.util.Date;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.pct.algox.TerminalCalcCheck;
import kd.macc.pct.algox.calc.action.IPctCalcAction;
import kd.macc.pct.algox.utils.CalcReportHelper;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

import net.sf.json.JSONObject;

public class PctCostCalcEngine {

  private static final Log logger = LogFactory.getLog(PctCostCalcEngine.class);

  /**
   * Carry-forward run; it returns normally even when it fails. The finally block runs on both
   * paths: it releases the CALC_CALCULATE mutex held for the cost account and, if the task record
   * still loads, pushes its state into the calc report. Because it runs after any error has been
   * written, the report sees the failed status.
   */
  public PctCostCalcResult actPeriodEndCalc(PctCostCalcArgs costCalcArgs) {
    logger.info(buildLogMessage("ActPeriodEndCalc", costCalcArgs));

    PctCostCalcContext context = new PctCostCalcContext();
    context.setInputArgs(costCalcArgs);
    context.setTaskType(PctCalcTaskType.FeeTransCalc);
    context.setTaskConfigId(TerminalCalcCheck.FEETRANSTASK);

    PctCostCalcResultManager resultManager = new PctCostCalcResultManager();
    try {
      long start = System.currentTimeMillis();
      logger.info("项目费用结转开始：");
      PctCostCalcResult result = doCalculate(context, resultManager);
      logger.info("项目费用结转总耗时：{}", (System.currentTimeMillis() - start));
      return result;
    } catch (Exception e) {
      logger.error("项目费用结转报错：", e);
      writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
      return getCalcResult(context, resultManager, false);
    } finally {
      logger.info("PctFeeTrans-释放网控");
      PctMutexHelper.releaseMutex(PctMutexEnum.CALC_CALCULATE, costCalcArgs.getCostAccountId());
      DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(
          costCalcArgs.getTaskRecordId(), "sca_taskrecord");
      if (taskRecord != null) {
        CalcReportHelper.updateCalcRreport(costCalcArgs.getCalcReportId(), taskRecord);
      }
    }
  }

  /**
   * Check-only run. It forces checkWay 0 and calc false on the caller's own args object before
   * putting it into the context. Unlike actPeriodEndCalc, it neither releases the mutex nor
   * updates the calc report.
   */
  public PctCostCalcResult actPeriodEndCalcCheck(PctCostCalcArgs costCalcArgs) {
    logger.info(buildLogMessage("PctPeriodEndCalcCheck", costCalcArgs));

    costCalcArgs.setCheckWay(0);
    costCalcArgs.setCalc(false);
    PctCostCalcContext context = new PctCostCalcContext();
    context.setInputArgs(costCalcArgs);
    context.setTaskType(PctCalcTaskType.FeeTransCalcCheck);//项目结转结束校验
    context.setTaskConfigId(TerminalCalcCheck.FEETRANSTASK);

    PctCostCalcResultManager resultManager = new PctCostCalcResultManager();
    try {
      return doCalculate(context, resultManager);
    } catch (Exception e) {
      logger.error(e);
      writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
      return getCalcResult(context, resultManager, false);
    }
  }

  /**
   * Hands each created action the same context and result manager so they can pass state along,
   * and runs them in list order. The loop stops early on an interrupt request or when an action
   * sets the skip flag. Either way the result is built with isSuccess true, because only a thrown
   * exception leads to false.
   */
  private PctCostCalcResult doCalculate(PctCostCalcContext context,
      PctCostCalcResultManager resultManager) {
    logger.info("context.getTaskType() " + context.getTaskType());
    //创建所有计算动作
    List<IPctCalcAction> actions = IPctCalcAction.create(context.getTaskType());
    logger.info("context.getTaskType() " + actions.size());

    //遍历该类别所有的计算动作
    for (IPctCalcAction action : actions) {
      PctTaskRecordHeader taskRecord = resultManager.getTaskRecorder().getTaskRecord();
      // The interrupt check needs a task record id, so actions run unchecked until the recorder
      // holds a task record.
      if (taskRecord != null) {
        boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
        if (interrupt) {
          // For non-check tasks, getCalcResult copies this status "99" into the result.
          resultManager.getTaskRecorder().getTaskRecord().setStatus("99");
          break;
        }
      }
      action.setContext(context);     //将初始参数、任务记录、公共参数放入计算动作类，便于在计算动作中参数传递
      action.setResultManager(resultManager);
      logger.info("实际成本计算doAction：{}，开始", action.getClass());
      //执行计算动作
      long start = System.currentTimeMillis();
      action.execute();
      logger.info("实际成本计算doAction结束：{}，结束：耗时：{}", action.getClass(),
          (System.currentTimeMillis() - start));

      //判断是否需要终止后续动作/不取决于计算结果
      if (resultManager.isSkipNextAction()) {
        break;
      }
    }
    //生成计算结果
    return getCalcResult(context, resultManager, true);
  }

  /**
   * For checks the status is derived from the counts: "3" if any check failed, otherwise "7" if
   * any reminder exists, otherwise "4". Failures outrank reminders. Other task types take the
   * status of the recorder's task record, when an action got as far as loading it.
   */
  private PctCostCalcResult getCalcResult(PctCostCalcContext context,
      PctCostCalcResultManager resultManager, boolean isSuccess) {
    PctCostCalcResult result = resultManager.buildResult();
    // buildResult always sets allSuccess true; this line overwrites it with the caller's outcome.
    result.setAllSuccess(isSuccess);

    if (context.getTaskType() == PctCalcTaskType.FeeTransCalcCheck) {
      String checkSattus = "4";
      // A null count is treated like zero, so the status falls through to the next test.
      if (context.getCheckNoPassCount() != null && context.getCheckNoPassCount() > 0) {
        // 不通过
        checkSattus = "3";
      } else if (context.getCheckRemaindCount() != null && context.getCheckRemaindCount() > 0) {
        // 有提醒
        checkSattus = "7";
      }

      result.setCalcStatus(checkSattus);
    } else if (resultManager.getTaskRecorder().getTaskRecord() != null) {
      result.setCalcStatus(resultManager.getTaskRecorder().getTaskRecord().getStatus());
    }

    result.setCalcReportId(context.getInputArgs().getCalcReportId());
    result.setCheckResultId(context.getInputArgs().getCheckResultId());
    result.setTaskRecordId(context.getInputArgs().getTaskRecordId());
    return result;
  }

  /**
   * 任务执行过程中，遇到异常时，写错误日志
   */
  private void writeErroToTaskRecord(Long taskRecordId, Exception ex, PctCostCalcArgs args) {
    // Without a record id there is nothing to update, and a null exception has no message, so
    // either case returns without writing.
    if (taskRecordId == null || ex == null) {
      return;
    }

    String errormsg =
        ResManager.loadKDString("出现异常，请联系技术支持人员。", "PctCostCalcEngine_0", "macc-pct");
    // By default the detail is the full message plus the stack trace; the business-exception
    // branches below replace both texts with the plain message when it is non-empty.
    String errInfo = wrapExceptionErrorInfo(ex);

    if (ex instanceof KDBizException) {
      if (!StringUtils.isEmpty(ex.getMessage())) {
        errormsg = ex.getMessage();
        errInfo = ex.getMessage();
      }
    } else if (ex instanceof AlgoException) {
      // Walks the cause chain. A KDBizException cause ends the walk at once; otherwise each step
      // decrements i, and the walk stops on the sixth cause (i goes from 5 to -1). If the cause
      // where the walk stopped is not a KDBizException, the defaults stay.
      Throwable th = ex;
      int i = 5;

      // 沿异常链最多向下查找若干层业务异常
      while (th.getCause() != null) {
        th = th.getCause();
        if (th instanceof KDBizException || --i < 0) {
          break;
        }
      }

      if (th instanceof KDBizException) {
        if (!StringUtils.isEmpty(th.getMessage())) {
          errormsg = th.getMessage();
          errInfo = th.getMessage();
        }
      }
    }

    // errormsg is passed as errInfo and lands in the entry's detail, while errInfo is passed as
    // subParam and is appended to subparam_tag; subNextEntity is null in this call.
    writeErrorTaskRecordByParam(taskRecordId, args, errormsg, errInfo, null);
  }

  /**
   * Marks the record as failed: progress 100, status "3" and the elapsed seconds. When args are
   * given it also writes a nextpagepara JSON holding the ids with every counter set to 0. It then
   * marks one entry as failed and saves the record. It returns without saving when the record
   * cannot be loaded.
   */
  private void writeErrorTaskRecordByParam(Long taskRecordId, PctCostCalcArgs args, String errInfo,
      String subParam, String subNextEntity) {
    DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId,
        "sca_taskrecord",
        "id,progress,time,starttime,status,nextpagepara,entryentity.seq,"
            + "entryentity.subname,entryentity.detailconfig,"
            + "entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,"
            + "entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag");
    if (record == null) {
      return;
    }
    Long time = PctAlgoxTimeUtils.getSecond(record.getDate("starttime"), new Date());
    // A getSecond result of 0 becomes 1, so a task that fails in the same second it started still
    // shows a non-zero time.
    time = (Long.compare(0L, time) == 0) ? 1L : time;
    record.set("progress", 100);
    record.set("time", time);
    record.set("status", "3");

    if (args != null) {
      JSONObject pagePara = new JSONObject();
      pagePara.accumulate("orgId", args.getOrgId());
      pagePara.accumulate("costAccountId", args.getCostAccountId());
      pagePara.accumulate("periodId", args.getPeriodId());
      pagePara.accumulate("time", time);
      pagePara.accumulate("checkFailCount", 0);
      pagePara.accumulate("failCcCount", 0);
      pagePara.accumulate("successCcCount", 0);
      pagePara.accumulate("successCoCount", 0);
      pagePara.accumulate("checkResultId", args.getCheckResultId());
      pagePara.accumulate("calcReportId", args.getCalcReportId());
      record.set("nextpagepara", pagePara.toString());
    }
    // Chooses the entry to mark: the first entry with substatus "2" wins and ends the scan;
    // otherwise the first with substatus "1" is kept. Example: statuses 4, 1, 2 pick the third
    // entry, while 4, 1, 1 pick the second.
    DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
    DynamicObject doingEntry = null;
    for (DynamicObject entry : entrys) {
      if ("2".equals(entry.getString("substatus"))) {
        doingEntry = entry;
        break;
      } else if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
        doingEntry = entry;
      }
    }
    // With no running or pending entry, the last entry takes the failure; an empty collection gets
    // a new entry named with the localized failure text.
    if (doingEntry == null) {
      if (!entrys.isEmpty()) {
        doingEntry = entrys.get(entrys.size() - 1);
      } else {
        doingEntry = entrys.addNew();
        doingEntry.set("subname", ResManager.loadKDString("计算失败", "PctCostCalcEngine_1", "macc-pct"));
        doingEntry.set("seq", entrys.size() + 1);
      }
    }
    if (doingEntry != null) {
      // An entry with subtime 0 gets a start time of now and a time of 1.
      if (doingEntry.getInt("subtime") == 0) {
        doingEntry.set("substarttime", new Date());
        doingEntry.set("subtime", "1");
      }
      doingEntry.set("substatus", "3");
      // The detail column is capped at 255 characters, so a 300-character message keeps only its
      // first 255.
      doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);

      if (StringUtils.isNotEmpty(subNextEntity)) {
        doingEntry.set("subnextentity", subNextEntity);
      }

      // 如果是OutRpt节点，直接覆盖
      String infoMsg = doingEntry.getString("subparam_tag");
      // For the cal_calculateoutrpt entity, subParam replaces subparam_tag; for any other entity
      // it is appended to the existing text.
      if (StringUtils.isNotEmpty(subNextEntity)
          && "cal_calculateoutrpt".equals(subNextEntity)) {
        // 是OutRpt节点，直接自定义字段覆盖
        infoMsg = subParam;
      } else {
        // 需要在原有自定义字段的基础上进行拼接
        infoMsg = infoMsg + subParam;
      }

      // When the message contains the text loaded under PctCostCalcEngine_2, subparam is set to a
      // prompt to open the details; otherwise it is cleared.
      if (errInfo.contains(ResManager.loadKDString("出现异常", "PctCostCalcEngine_2", "macc-pct"))) {
        doingEntry.set("subparam",
            ResManager.loadKDString("请点击右边按钮查看详情。", "PctCostCalcEngine_3", "macc-pct"));
      } else {
        doingEntry.set("subparam", "");
      }
      // The combined tag is cut to at most 2,000,000 characters.
      doingEntry.set("subparam_tag",
          org.apache.commons.lang3.StringUtils.substring(infoMsg, 0, 2000000));
    }
    SaveServiceHelper.save(new DynamicObject[] {record});
  }

  /**
   * 组装异常信息。
   *
   * @param ex 异常
   * @return 异常信息
   */
  public String wrapExceptionErrorInfo(Exception ex) {
    StringBuilder erroStr = new StringBuilder();
    String errormsg =
        (ex.getCause() == null) ? ((ex.getLocalizedMessage() == null) ? "" : ex.getLocalizedMessage())
            : ex.getCause().getMessage();
    erroStr.append(errormsg).append("\n");
    erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
    return erroStr.toString();
  }

  /**
   * Builds a one-line summary of the run arguments for the log, prefixed with the localized label
   * and the entry point name; it ends with a trailing separator.
   */
  private String buildLogMessage(String mothedName, PctCostCalcArgs costCalcArgs) {
    StringBuilder sb = new StringBuilder();
    sb.append(
        ResManager.loadKDString("项目费用结转-", "PctCostCalcEngine_4", "macc-pct"))
        .append(mothedName).append(": ");
    sb.append("isCalc=").append(costCalcArgs.getCalc()).append(", ");
    sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
    sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
    sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
    sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
    return sb.toString();
  }

}
