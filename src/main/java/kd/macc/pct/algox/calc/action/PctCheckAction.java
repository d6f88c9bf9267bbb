/*
 * Runs the data check before project cost transfer calculation. It flattens the cost-object levels
 * into one range and saves a check record in pct_calcreport. It then builds a CalcCheckContext
 * from the input arguments and runs the check actions that CalcCheckHelper returns for the task
 * type. The fail and remind counts read back from the first action decide whether real calculation
 * is enabled and which status the check step gets in the task record. The check status is set to
 * running before the checks, to 3 if they throw, and to its final value afterwards; the
 * calculation report is then synced from the task record.
 */
package kd.macc.pct.algox.calc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctTaskRecorder;
import kd.macc.pct.algox.task.TaskConfigConstant;
import kd.macc.pct.algox.utils.CalcReportHelper;

import net.sf.json.JSONObject;

/**
 * 项目费用结转计算-计算前校验
 *
 */
public class PctCheckAction extends AbstractPctCalcAction {

    private static final Log logger = LogFactory.getLog(PctCheckAction.class);
    private static final String BIZ_TYPE_RO = "RO";
    /**
     * Taken from the result manager at the start of doExecute; every status update in doExecute
     * goes through it, so it must be set before the first one.
     */
    private PctTaskRecorder taskRecorder;

    private static final String CHECK_ACTION_CONCURRENCY_SWITCH = "checkActionSwitch";

    private static final String CHECK_LEVEL_WARN = "1";
    private static final String CHECK_LEVEL_NO_PASS = "2";


    @Override
    protected void doExecute() {
        LogUtils.logInfo(this.getContext().getInputArgs().getCalcReportId(), logger,
                ResManager.loadKDString("数据检查：开始", "PctCheckAction_0", "macc-pct"));

        // 获取taskrecorder
        taskRecorder = this.getResultManager().getTaskRecorder();

        // 成本对象范围
        List<Set<Long>> coSetList = this.getContext().getTransferRelationResult().getCostObjectLevelList();
        // Levels are appended in list order into one flat list, so an id present in two levels is
        // kept twice; levels {1,2} and {3} give the three ids 1, 2 and 3.
        List<Long> checkCostObjectRange = Lists.newArrayList();
        for(Set<Long> set : coSetList){
            checkCostObjectRange.addAll(set);
        }

        // 检查结果
        Long checkResultId = initCheckReuslt(checkCostObjectRange);
        // Must be stored before doCheck, because doCheck copies inputArgs.getCheckResultId() into
        // the check context; set any later and the checks would see the previous value.
        this.getContext().getInputArgs().setCheckResultId(checkResultId);

        // 状态改为计算前检查ing
        this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_CHECK, "2");
        // If any check throws, the check step gets status 3, the same code used when errors are
        // found, and the exception is rethrown so the rest of doExecute does not run.
        try{
            doCheck(checkResultId, checkCostObjectRange);
        }catch(Exception e){
            this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_CHECK, "3");
            throw e;
        }
        this.getContext().getInputArgs().setCheckResultId(checkResultId);

        // 计算开关
        int noPassCount = this.getContext().getCheckNoPassCount() != null ? this.getContext().getCheckNoPassCount().intValue() : 0;
        // Any failed check makes this run a trial run by clearing the calc flag; zero failures,
        // including counts never recorded, allow real calculation.
        if(noPassCount > 0){
            // 试算
            this.getContext().getInputArgs().setCalc(false);
        }else{
            // 检查全部通过时执行计算
            this.getContext().getInputArgs().setCalc(true);
        }

        // 检查正在运行
        this.taskRecorder.upateTaskRecord(10, null);

        // 更新分录任务状态
        // 默认 全部通过
        String checkSattus = "4";
        // Failures win over reminders: one or more failures give 3, otherwise one or more
        // reminders give 7, otherwise 4. For example, 0 failures and 2 reminders give 7 while calc
        // stays true.
        int remaindCount = this.getContext().getCheckRemaindCount() != null ? this.getContext().getCheckRemaindCount().intValue() : 0;
        if(noPassCount > 0){
            // 发现错误
            checkSattus = "3";
        }else{
            if(remaindCount > 0){
                // 发现警告
                checkSattus = "7";
            }
        }
        this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_CHECK, checkSattus);

        this.taskRecorder.upateTaskRecordHander(this.getContext().getInputArgs().getCheckResultId(), this.getContext());
        syncCalcReport();

        LogUtils.logInfo(this.getContext().getInputArgs().getCalcReportId(), logger,
                //数据检查：结束。 checkResultId
                String.format(ResManager.loadKDString("数据检查：结束。 checkResultId: %s", "PctCheckAction_1", "macc-pct"), checkResultId));
    }

    /**
     * Passes the check parameters both as JSON (all input arguments plus cost objects, project ids
     * and WBS ids) and through the context's params map. It runs the actions in list order and
     * copies the counts back into the calculation context only when at least one action exists.
     */
    private void doCheck(Long checkResultId, List<Long> checkCostObjectRange) {
        PctCostCalcArgs inputArgs = this.getContext().getInputArgs();
        List<Long> checkItemList = Lists.newArrayList();
        String checkparamstr = PctCostCalcArgs.toJSONString(this.getContext().getInputArgs());
        JSONObject checkparam = JSONObject.fromObject(checkparamstr);
        checkparam.put("costobjects", checkCostObjectRange);
        checkparam.put("projectIds", inputArgs.getResultProjectIds());
        checkparam.put("wbsIds", inputArgs.getResultWbsIds());

        String calType = "pct_terminalcalwizards";

        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckParamJs(checkparam);
        calcCheckContext.setCheckResultId(inputArgs.getCheckResultId());
        calcCheckContext.setTaskId(this.getContext().getInputArgs().getTaskRecordId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setOrgId(inputArgs.getOrgId());
        calcCheckContext.setCostAccountId(inputArgs.getCostAccountId());
        calcCheckContext.setPeriodId(inputArgs.getPeriodId());
        calcCheckContext.setAppNum("pct");
        calcCheckContext.setPeriodStartDate(inputArgs.getStartDate());
        calcCheckContext.setPeriodEndDate(inputArgs.getEndDate());
        calcCheckContext.getParams().put("projectIds", inputArgs.getResultProjectIds());
        calcCheckContext.getParams().put("wbsIds", inputArgs.getResultWbsIds());

        // 循环嵌套判断标识
        if(this.getContext().getTransferRelationResult() != null){
            // These two entries are added only when a transfer relation result exists, so check
            // actions may find the keys absent.
            calcCheckContext.getParams().put("cycleErrorMap", this.getContext().getTransferRelationResult().getCycleErrorMap());
            calcCheckContext.getParams().put("transferRelationResult",this.getContext().getTransferRelationResult());
        }

        List<AbstractCalcCheckAction> checkActions = createCheckActions(calcCheckContext, checkItemList);

        for (AbstractCalcCheckAction action : checkActions) {
            action.execute();
        }
        // The counts come from the first action's context alone; the string round trip turns
        // whatever numeric type it returns into an int.
        if(!CadEmptyUtils.isEmpty(checkActions)){
            this.getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getFailCount())));
            this.getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
        }
    }

    /**
     * Only the two fee-transfer task types produce actions; any other type yields an empty list,
     * so doCheck runs nothing and does not touch the counts.
     */
    private List<AbstractCalcCheckAction> createCheckActions(CalcCheckContext calcCheckContext, List<Long> checkItemList) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);
        switch (this.getContext().getTaskType()){
            // The pre-trial check variant sets check mode 1 on the context and then builds the
            // same action list as the normal calculation.
            case FeeTransCalcCheck:
                // 试算前检查
                calcCheckContext.setCheckMode(1);
                actions = createPeriodEndCalcCheckActions(calcCheckContext, checkItemList);
                break;
            case FeeTransCalc:
                actions = createPeriodEndCalcCheckActions(calcCheckContext, checkItemList);
                break;
            default:
                break;
        }
        return actions;
    }

    /**
     * Protected so a subclass can choose actions differently; by default CalcCheckHelper picks the
     * pct actions for the task type stored in the context by doCheck, with the empty item list
     * doCheck passes.
     */
    protected List<AbstractCalcCheckAction> createPeriodEndCalcCheckActions(CalcCheckContext calcCheckContext, List<Long> checkItemList) {
        String calType = calcCheckContext.getTaskType();
        return CalcCheckHelper.getCheckActionList(calcCheckContext, checkItemList, calType, "pct");
    }

    /**
     * Saves the check record before any check runs, with a new global id, zero progress and time,
     * and type 0. The range goes to nextpagepara_tag as JSON such as
     * {"checkCostObjectRange":[1,2,3]} only when non-empty.
     */
    private Long initCheckReuslt(List<Long> checkCostObjectRange){
        DynamicObject checkresultInfo = BusinessDataServiceHelper.newDynamicObject("pct_calcreport");
        Long checkresultId = DBServiceHelper.genGlobalLongId();
        checkresultInfo.set("id", checkresultId);
        checkresultInfo.set("org", this.getContext().getInputArgs().getOrgId());
        checkresultInfo.set("costaccount", this.getContext().getInputArgs().getCostAccountId());
        checkresultInfo.set("period", this.getContext().getInputArgs().getPeriodId());
        checkresultInfo.set("executor", RequestContext.get().getCurrUserId());
        checkresultInfo.set("calcdate", TimeServiceHelper.now());
        checkresultInfo.set("billtype", "1");
        checkresultInfo.set("progress", 0);
        checkresultInfo.set("usetime", 0L);
        checkresultInfo.set("type", "0");  // 校验
        if(!CadEmptyUtils.isEmpty(checkCostObjectRange)){
            JSONObject obj = new JSONObject();
            obj.put("checkCostObjectRange", checkCostObjectRange);
            checkresultInfo.set("nextpagepara_tag", obj.toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{checkresultInfo});
        return checkresultId;
    }

    /**
     * 同步计算报告到任务记录
     */
    private void syncCalcReport() {
        // Returns without action when either id is missing or no sca_taskrecord loads; otherwise
        // the report is updated from that task record.
        Long taskRecordId = this.getContext().getInputArgs().getTaskRecordId();
        Long calcReportId = this.getContext().getInputArgs().getCalcReportId();
        if(taskRecordId==null||calcReportId==null){
            return;
        }
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if(taskRecord!=null){
            CalcReportHelper.updateCalcRreport(calcReportId, taskRecord);
        }
    }
}
