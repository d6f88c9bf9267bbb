/*
 * Holds the state of one cost transfer calculation run: the input arguments, the task type, the
 * check counts, the task configuration and the final result list. The task configuration is loaded
 * lazily from its id on the first request and then cached.
 */
package kd.macc.pct.algox.cost;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * 成本转移计算上下文
 */
public class CostTransCalcContext {
    /**
     * 金额精度
     */
    public static final int DEFAULT_AMT_PRECISION = 23;

    /**
     * 金额标度
     */
    public static final int DEFAULT_AMT_SCALE = 10;

    /**
     * 输入参数
     */
    private CostTransCalcArgs inputArgs;

    /**
     * Defaults to CostTransCalc until setTaskType is called.
     */
    private CostTransCalcTaskType taskType = CostTransCalcTaskType.CostTransCalc;

    /**
     * 检查未通过数
     */
    private Integer checkNoPassCount;

    /**
     * 检查提醒数
     */
    private Integer checkRemaindCount;

    /**
     * 成本计算任务配置ID
     */
    private Long taskConfigId;

    /**
     * 成本计算任务配置
     */
    private DynamicObject taskConfig;

    /**
     * 处理结果
     */
    private List<PctResultFinalResultVO> resultList;

    public CostTransCalcArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(CostTransCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public CostTransCalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(CostTransCalcTaskType taskType) {
        this.taskType = taskType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    /**
     * Returns null while taskConfigId is null. Otherwise it loads the sca_taskconfig record on the
     * first call and returns the cached object afterwards, and that object stays cached even if
     * setTaskConfigId later changes the id.
     */
    public DynamicObject getTaskConfig() {
        if (taskConfigId == null) {
            return null;
        }
        if (taskConfig == null) {
            taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        }
        return taskConfig;
    }

    /**
     * This is an Integer, so it stays null until it is set, and unboxing it before then throws
     * NullPointerException.
     */
    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public List<PctResultFinalResultVO> getResultList() {
        return resultList;
    }

    public void setResultList(List<PctResultFinalResultVO> resultList) {
        this.resultList = resultList;
    }
}
