/*
 * Serializable bean that carries the inputs of a cost transfer calculation: organization, cost
 * account, period, currency, task and report ids, project and WBS id lists, date range, check
 * settings and precisions. fromJSONString and toJSONString convert it to and from JSON with
 * fastjson, through its getters and setters. Fields that are never set stay null, except the int
 * fields, which stay 0, isCalc, which starts true, and levelEntryId, which starts at 0.
 */
package kd.macc.pct.algox.cost;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 成本转移计算输入参数
 */
public class CostTransCalcArgs implements Serializable {

    /**
     * Fixes the serialized version, so Java serialization keeps accepting instances across
     * recompiles that leave this value unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 成本账簿
     */
    private Long costAccountId;

    /**
     * 会计期间
     */
    private Long periodId;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 任务记录ID
     */
    private Long taskRecordId;

    /**
     * 检查结果ID
     */
    private Long checkResultId;

    /**
     * 计算报告ID
     */
    private Long calcReportId;

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 项目ID集合
     */
    private List<Long> projectIds;

    /**
     * WBS ID集合
     */
    private List<Long> wbsIds;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 检查方式
     */
    private int checkWay;

    /**
     * 是否是计算事务
     */
    private boolean isCalc = true;

    /**
     * 金额精度
     */
    private int amtScale;

    /**
     * 单价精度
     */
    private int priceScale;

    /**
     *检查规则组Id
     */
    private Long checkConfigId;

    /**
     * 检查项集合
     */
    private List<Long> checkItemList;

    /**
     * 结果成本中心ID集合
     */
    private Set<Long> resultCostCenterIds;

    /**
     * 结果成本对象ID集合
     */
    private Set<Long> resultCostObjectIds;

    /**
     * 源计算参数JSON
     */
    private String srcCalcJsonStr;

    /**
     * 启用期间ID
     */
    private Long enablePeriodId;

    /**
     * 当前的分录行id
     */
    private Long levelEntryId = 0L;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The list is returned by reference, so changes a caller makes to it show up in these args.
     */
    public List<Long> getProjectIds() {
        return projectIds;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setProjectIds(List<Long> projectIds) {
        this.projectIds = projectIds;
    }

    public List<Long> getWbsIds() {
        return wbsIds;
    }

    public void setWbsIds(List<Long> wbsIds) {
        this.wbsIds = wbsIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCheckWay() {
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    /**
     * Because the accessors are getCalc and setCalc, fastjson names this property calc, so JSON
     * written by toJSONString carries calc and not isCalc.
     */
    public boolean getCalc() {
        return isCalc;
    }

    public void setCalc(boolean calc) {
        isCalc = calc;
    }

    /**
     * Stays 0 until set; nothing here applies a default scale.
     */
    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public List<Long> getCheckItemList() {
        return checkItemList;
    }

    public void setCheckItemList(List<Long> checkItemList) {
        this.checkItemList = checkItemList;
    }

    /**
     * The set is returned by reference, like the id lists.
     */
    public Set<Long> getResultCostCenterIds() {
        return resultCostCenterIds;
    }

    public void setResultCostCenterIds(Set<Long> resultCostCenterIds) {
        this.resultCostCenterIds = resultCostCenterIds;
    }

    public Set<Long> getResultCostObjectIds() { return this.resultCostObjectIds; }

    public void setResultCostObjectIds(Set<Long> resultCostObjectIds) { this.resultCostObjectIds = resultCostObjectIds; }

    /**
     * Kept as a raw string; nothing in this class parses it.
     */
    public String getSrcCalcJsonStr() {
        return srcCalcJsonStr;
    }

    public void setSrcCalcJsonStr(String srcCalcJsonStr) {
        this.srcCalcJsonStr = srcCalcJsonStr;
    }

    public Long getEnablePeriodId() {
        return enablePeriodId;
    }

    public void setEnablePeriodId(Long enablePeriodId) {
        this.enablePeriodId = enablePeriodId;
    }


    /**
     * Starts at 0 rather than null, so callers can compare it without a null check unless
     * setLevelEntryId(null) was called.
     */
    public Long getLevelEntryId() {
        return levelEntryId;
    }

    public void setLevelEntryId(Long levelEntryId) {
        this.levelEntryId = levelEntryId;
    }

    /**
     * Builds a new instance from JSON. Keys that are absent from jsonStr keep the field defaults,
     * such as isCalc true and levelEntryId 0.
     */
    public static CostTransCalcArgs fromJSONString(String jsonStr) {
        return JSON.parseObject(jsonStr, CostTransCalcArgs.class);
    }

    /**
     * Serializes through the getters, so the JSON keys follow the getter names.
     */
    public static String toJSONString(CostTransCalcArgs costTransCalcArgs) {
        return JSON.toJSONString(costTransCalcArgs);
    }

}
