/*
 * Runs the data-check stage of a project cost transfer. It saves a new check-result record listing
 * the cost objects in the current result list, builds a check context from the input arguments,
 * obtains the configured check actions and runs them either one by one or on pooled threads. Fail
 * and reminder counts are read back from the first action's context into the calculation context,
 * and a positive fail count turns off the calc flag in the input arguments. When the check way is
 * 1, the task record detail gets a status chosen from those counts.
 */
package kd.macc.pct.algox.cost.action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.cost.record.CostTransTaskRecorder;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

import net.sf.json.JSONObject;

/**
 * 成本结转查询检查
 */
public class CostTransCheckAction extends AbstractCostTransCalcAction {

    private static final Log logger = LogFactory.getLog(CostTransCheckAction.class);
    private static final String BIZ_TYPE_RO = "RO";
    /**
     * Null until doExecute assigns it from the result manager; every later use in doExecute
     * depends on that assignment.
     */
    private CostTransTaskRecorder taskRecorder;
    
    /**
     * 是否并发开关，默认为0关闭状态，
     */
    private static final String CHECK_ACTION_CONCURRENCY_SWITCH = "checkActionSwitch";

    /**
     * 告警
     */
    private static final String CHECK_LEVEL_WARN = "1";

    /**
     * 不通过
     */
    private static final String CHECK_LEVEL_NO_PASS = "2";

    @Override
    protected void doExecute() {
    	//数据检查：开始
        LogUtils.logInfo(getContext().getInputArgs().getCalcReportId(), logger,
                ResManager.loadKDString("数据检查：开始", "CostTransCheckAction_0", "macc-pct"));

        taskRecorder = this.getResultManager().getTaskRecorder();

        // Null when the result list is empty or holds no cost object ids, in which case
        // initCheckResult stores no range.
        List<Long> checkCostObjectRange = this.getCheckCostObjectRange();
        // 1. 初始化检查结果
        Long checkResultId = initCheckResult(checkCostObjectRange);
        // Must be set before doCheck, because doCheck copies inputArgs.getCheckResultId() into the
        // check context rather than using its parameter.
        this.getContext().getInputArgs().setCheckResultId(checkResultId);
        // 更新检查结果到任务记录的明细上
        this.upateTaskRecordDetail(CostTransCalcConstants.LEGALCHECK, "2");

        // 2. 执行检查
        this.doCheck(checkResultId, checkCostObjectRange);
        // The calc flag below is false only for a positive fail count; a null fail count is
        // treated as passing.
        getContext().getInputArgs().setCheckResultId(checkResultId);
        // 判断检查不通过，则结束计算
        if (this.getContext().getCheckNoPassCount() != null && this.getContext().getCheckNoPassCount().intValue() > 0) {
            this.getContext().getInputArgs().setCalc(false);
        } else {
            this.getContext().getInputArgs().setCalc(true);
        }

        if (this.getContext().getInputArgs().getCheckWay() == 1) {
            this.taskRecorder.upateTaskRecord(15, null);
            // No-pass wins over reminders: 2 fails and 3 reminders gives "3", 0 fails and 3
            // reminders gives "7", and zero or null for both keeps "4".
            String checkStatus = "4";
            if (this.getContext().getCheckNoPassCount() != null && this.getContext().getCheckNoPassCount().intValue() > 0) {
                checkStatus = "3";
            } else if (this.getContext().getCheckRemaindCount() != null && this.getContext().getCheckRemaindCount().intValue() > 0) {
                checkStatus = "7";
            }
            this.upateTaskRecordDetail(CostTransCalcConstants.LEGALCHECK, checkStatus);
        }
        // 记录： 检查结果信息。
        this.taskRecorder.upateTaskRecordHander(this.getContext().getInputArgs().getCheckResultId(), this.getContext());
        //数据检查：结束
        LogUtils.logInfo(getContext().getInputArgs().getCalcReportId(), logger,
                String.format(ResManager.loadKDString("数据检查：结束。 checkResultId: %s",
                        "CostTransCheckAction_1", "macc-pct"),
                        checkResultId));
    }

    /**
     * 获取查询检查范围的成本对象集合
     * 
     * @return
     */
    private List<Long> getCheckCostObjectRange() {
        List<PctResultFinalResultVO> resultList = this.getContext().getResultList();
        if (CadEmptyUtils.isEmpty(resultList)) {
            return null;
        }
        // Null ids are skipped but duplicates are kept, so two results for the same cost object
        // list its id twice.
        List<Long> costObjectIds = new ArrayList<>(resultList.size());
        for (PctResultFinalResultVO vo : resultList) {
            if (vo.getCostobjectId() != null) {
                costObjectIds.add(vo.getCostobjectId());
            }
        }
        // A list whose entries all lack an id yields null, the same as an empty result list.
        return costObjectIds.isEmpty() ? null : costObjectIds;
    }

    /**
     * 执行检查操作
     * 
     * @param checkResultId
     */
    private void doCheck(final Long checkResultId, List<Long> checkCostObjectRange) {
        final CostTransCalcArgs inputArgs = this.getContext().getInputArgs();
        List<Long> checkItemList = this.getContext().getInputArgs().getCheckItemList();
        // 构造校验上下文
        String checkparamstr = CostTransCalcArgs.toJSONString(inputArgs);
        // The JSON copy of the arguments gets projectIds put on it explicitly, replacing any key
        // of that name the serialiser wrote.
        JSONObject checkparam = JSONObject.fromObject(checkparamstr);
        checkparam.put("projectIds",inputArgs.getProjectIds());
       
        final CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckParamJs(checkparam);
        // Reads the id doExecute stored just before; the checkResultId parameter is used only for
        // logging and error text in the concurrent path.
        calcCheckContext.setCheckResultId(inputArgs.getCheckResultId());
        calcCheckContext.setTaskId(this.getContext().getInputArgs().getTaskRecordId());
        calcCheckContext.setTaskType("pct_costranswizards");
        calcCheckContext.setOrgId(inputArgs.getOrgId());// org
        calcCheckContext.setCostAccountId(inputArgs.getCostAccountId());// costaccount
        calcCheckContext.setPeriodId(inputArgs.getPeriodId());// period
        calcCheckContext.setAppNum("pct");
        calcCheckContext.setPeriodStartDate(inputArgs.getStartDate());
        calcCheckContext.setPeriodEndDate(inputArgs.getEndDate());
        calcCheckContext.setCurrencyId(inputArgs.getCurrencyId());
        // The raw result list is also handed to the actions through the params map under the key
        // pctResultList.
        calcCheckContext.getParams().put("pctResultList", this.getContext().getResultList());
        // Empty when the task type is neither CostTransCalcCheck nor CostTransCalc, and then no
        // counts are set below.
        List<AbstractCalcCheckAction> checkActions = createCheckActions(calcCheckContext, checkItemList);
        
        // 校验
        boolean isConcurrency =CadBgParamUtils.getCadParamForInt(CHECK_ACTION_CONCURRENCY_SWITCH, 0) == 1;//0：非并发模式，1：并发模式
        
        if(isConcurrency) {
        	doCheckWithConcurrency(checkActions, checkResultId);
        }else {
        	//校验具体执行的action
            for (AbstractCalcCheckAction action : checkActions) {
                // No counting happens in this loop; the counts read below are whatever the actions
                // record in their context.
                action.execute();
            }
        }
        
        if(!CadEmptyUtils.isEmpty(checkActions)) {
        	// Counts come from the first action's context, which the concurrent path also writes
        	// to. Going through String.valueOf and parseInt turns each count into an Integer, and
        	// a value above Integer.MAX_VALUE would throw NumberFormatException.
        	this.getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getFailCount())));
        	this.getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
        }
        
    }

    
    /**
     * 检查具体执行的action检查项（并发）
     * @param checkActions
     * @param checkResultId
     */
    private void doCheckWithConcurrency(List<AbstractCalcCheckAction> checkActions,Long checkResultId) {
    	// With no actions, no threads or latch are created and the context counts stay as they
    	// were.
    	if(CadEmptyUtils.isEmpty(checkActions)) {
    		return;
    	}
    	
    	long startConcurrencyMills = System.currentTimeMillis();
    	
    	// Atomic because the pool threads increment these counters at the same time.
    	AtomicInteger remindCount = new AtomicInteger(0);//警告数量
    	AtomicInteger failCount = new AtomicInteger(0);//不通过数量
    	
    	logger.info("doCheckWithConcurrency start checkActions size={}, checkResultId={}",checkActions.size(),checkResultId);
    	
    	try {
    		//线程计数器，让父线程等待所有的子线程执行完后再执行后面的操作。
    		CountDownLatch countDownLatch = new CountDownLatch(checkActions.size());
    		// One pooled task per action; the latch is sized to the list, so await returns only
    		// after each task has counted down.
    		for (final AbstractCalcCheckAction action : checkActions) {
    			// Taken at submission, so the logged costTime includes any time the task waited in
    			// the pool queue.
    			long startMills = System.currentTimeMillis();
    			MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("doCheckWithConcurrency cycle start action name={}",action.getClass().getName());
							
							action.execute();
							
							// Pass state and level are read only after the cast, so an action of
							// any other type is logged as an error and counted as no-pass.
							AbstractSingleCalcCheckAction abstractSingleCalcCheckAction = (AbstractSingleCalcCheckAction)action;
							SingleCalcCheckContext singleCalcCheckContext = abstractSingleCalcCheckAction.getSingleCheckContext();
							
							// A passing check adds nothing; a failing one is counted by its level,
							// and a level other than "1" or "2" is not counted.
							boolean pass = singleCalcCheckContext.isPass();
							if(!pass) {
								//警告抛出数量统计
								if(CHECK_LEVEL_WARN.equals(singleCalcCheckContext.getCheckLevel())) {//1：警告
									remindCount.incrementAndGet();//提醒累计1
								}
								
								//不通过数量统计
								if(CHECK_LEVEL_NO_PASS.equals(singleCalcCheckContext.getCheckLevel())) {//2：未通过
									failCount.incrementAndGet();//不通过计数累计1
								}
							}
						}catch (Exception e) {
							logger.error("doCheckWithConcurrency cycle end error action name={}, costTime={},exception=", action.getClass().getName(),System.currentTimeMillis()-startMills, e);
							// Any exception, including one thrown by execute, counts as exactly
							// one failure.
							failCount.incrementAndGet();
						} finally {
							// countDown sits in finally so the latch still reaches zero when an
							// action throws; otherwise await would never return.
							countDownLatch.countDown();//计数器减一
						}
						
						logger.info("doCheckWithConcurrency cycle end action name={}, costTime={}",action.getClass().getName(),System.currentTimeMillis()-startMills);
					}
				}, MaccTaskType.SCA_CALCHECK);
    			
    		}
    		
    		// Waits without a timeout until every task has counted down.
    		countDownLatch.await();//主线程等待，直到计数器为零才停止阻塞
    		
    		// The totals replace, rather than add to, the counts in the first action's context,
    		// which doCheck then reads. For example, three actions with one failing at level 2,
    		// one at level 1 and one throwing give failCount 2 and remindCount 1.
    		checkActions.get(0).getContext().setFailCount(failCount.longValue());
    		checkActions.get(0).getContext().setRemindCount(remindCount.longValue());
    		
    		logger.info("doCheckWithConcurrency end checkActions size={}, failCount={}, remindCount={} checkResultId={}, costTime={}",checkActions.size(),failCount.intValue(),remindCount.intValue(),checkResultId,System.currentTimeMillis()-startConcurrencyMills);
    		
    	}catch (Exception e) {
    		logger.error("doCheckWithConcurrency Exception,checkResultId={}, exception=",checkResultId,e);
    		// An InterruptedException from await, or any other error in this block, is rethrown as
    		// a business exception that carries the id and the error text.
    		throw new KDBizException("doCheckWithConcurrency checkResultId="+checkResultId+" ,exception="+e);
    	}
    	
    }
    
    /**
     * 创建检查步骤
     * 
     * @param calcCheckContext
     * @param checkItemList
     */
    private List<AbstractCalcCheckAction> createCheckActions(
            CalcCheckContext calcCheckContext, List<Long> checkItemList) {
        // Starts as an empty list so an unhandled task type yields no actions rather than null.
        List<AbstractCalcCheckAction> actions = new ArrayList<AbstractCalcCheckAction>(10);
        switch (this.getContext().getTaskType()) {
            case CostTransCalcCheck://查询检查
            case CostTransCalc:
                actions = createCostTransCheckActions(calcCheckContext, checkItemList);
                break;
            default:
                break;
        }

        return actions;
    }

    /**
     * 获取计算检查的Action的列表
     * 
     * @return
     */
    protected List<AbstractCalcCheckAction> createCostTransCheckActions(
            CalcCheckContext calcCheckContext, List<Long> checkItemList) {
        // Overridable; the action list is looked up by the context's task type, set to
        // pct_costranswizards in doCheck, under the app number pct.
        return CalcCheckHelper.getCheckActionList(calcCheckContext, checkItemList,
                calcCheckContext.getTaskType(), "pct");
    }

 

    /**
     * 初始化检查结果
     * 
     * @param checkCostObjectRange 检查的成本对象范围
     * @return
     */
    private Long initCheckResult(List<Long> checkCostObjectRange) {
        DynamicObject checkresultInfo = BusinessDataServiceHelper.newDynamicObject("pct_costreport");
        
        // 初始化单据头信息
        Long checkresultId = DBServiceHelper.genGlobalLongId();
        checkresultInfo.set("id", checkresultId);
        checkresultInfo.set("org", 
                this.getContext().getInputArgs().getOrgId());// org
        checkresultInfo.set("costaccount",
                this.getContext().getInputArgs().getCostAccountId());// costaccount
        checkresultInfo.set("period",
                this.getContext().getInputArgs().getPeriodId());// period
        checkresultInfo.set("executor", RequestContext.get().getCurrUserId());
        checkresultInfo.set("calcdate", TimeServiceHelper.now());
        checkresultInfo.set("billtype", "1");
        checkresultInfo.set("progress", 0);
        checkresultInfo.set("usetime", 0L);
        String checktypestr = "0";
        checkresultInfo.set("type", checktypestr);
        
        // The range is stored as JSON text in nextpagepara_tag, for example
        // {"checkCostObjectRange":[101,102]}; with a null range the field is left unset.
        if (!CadEmptyUtils.isEmpty(checkCostObjectRange)) {// 记录检查的成本对象范围
            JSONObject obj = new JSONObject();
            obj.put("checkCostObjectRange", checkCostObjectRange);
            checkresultInfo.set("nextpagepara_tag", obj
                    .toString());
        }
        // 保存
        SaveServiceHelper.save(new DynamicObject[] { checkresultInfo });
        // Returned only after the save, so the id passed on to doCheck refers to a stored record.
        return checkresultId;
    }


}
