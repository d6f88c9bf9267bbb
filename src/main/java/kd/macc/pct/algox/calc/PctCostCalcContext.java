/*
 * Shared state for one cost calculation run. It holds the input arguments, the allocation result
 * between cost accounts, check counts and the current organization and cost account. It also loads
 * and caches the task config on first use. The warning-level map is created empty on first access
 * and then filled by callers.
 */
package kd.macc.pct.algox.calc;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本计算的上下文参数
 *
 */
public class PctCostCalcContext {
	public static final int DEFAULT_AMT_PRECISION = 23;// 默认金额精度
	public static final int DEFAULT_AMT_SCALE = 10;// 默认金额小数位

	/**
	 * 请求参数
	 */
	private PctCostCalcArgs inputArgs;

	/**
	 * 账簿之间的分摊信息
	 */
	private TransferRelationResult transferRelationResult;

	/**
	 * 校验不通过的数量
	 */
	private Integer checkNoPassCount;
	private Integer checkRemaindCount;

	/**
	 * 执行过程类型，默认是费用结转计算
	 */
	private PctCalcTaskType taskType = PctCalcTaskType.FeeTransCalc;

	/**
	 * 任务方案ID
	 */
	private Long taskConfigId;

	private DynamicObject taskConfig;

	// 计算校验的警示级别，首次访问时创建
	private Map<String, String> calcCheckWarnLevelMap = null;

	/**
	 * Starts at 0 rather than null, like currCropCostAccId below.
	 */
	private Long currCropOrgId = 0L;

	private Long currCropCostAccId = 0L;

	public PctCostCalcArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(PctCostCalcArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	public PctCalcTaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(PctCalcTaskType taskType) {
		this.taskType = taskType;
	}

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	/**
	 * Returns null while no task config ID is set. Otherwise it loads the "sca_taskconfig" record
	 * once and then returns the cached object. Calling setTaskConfigId after the first load does
	 * not reload it, so the old record is still returned.
	 */
	public DynamicObject getTaskConfig() {
		if(taskConfigId==null) {
			return null;
		}
		if (taskConfig == null) {
			taskConfig =BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
		}
		return taskConfig;
	}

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

	/**
	 * Creates an empty map on first call and returns the same mutable instance after that, so
	 * entries callers put in it persist for the whole context.
	 */
	public Map<String, String> getCalcCheckWarnLevelMap() {
		if(this.calcCheckWarnLevelMap==null) {
			this.calcCheckWarnLevelMap = Maps.newHashMapWithExpectedSize(10);
		}
		return calcCheckWarnLevelMap;
	}

	public Long getCurrCropOrgId() {
		return currCropOrgId;
	}

	public void setCurrCropOrgId(Long currCropOrgId) {
		this.currCropOrgId = currCropOrgId;
	}

	public Long getCurrCropCostAccId() {
		return currCropCostAccId;
	}

	public void setCurrCropCostAccId(Long currCropCostAccId) {
		this.currCropCostAccId = currCropCostAccId;
	}

	public TransferRelationResult getTransferRelationResult() {
		return transferRelationResult;
	}

	public void setTransferRelationResult(TransferRelationResult transferRelationResult) {
		this.transferRelationResult = transferRelationResult;
	}
	
}
