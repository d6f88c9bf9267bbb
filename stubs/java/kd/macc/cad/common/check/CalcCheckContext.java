// Stand-in for the shared cost library's CalcCheckContext.
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class CalcCheckContext {

    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private String taskType;
    private String appNum;
    private Long manuOrgId;
    private Set<Long> manuOrgIds;
    private Set<Long> costCenterIds;
    private Long checkResultId;
    private int checkMode;
    private Date periodStartDate;
    private Date periodEndDate;
    private JSONObject checkParamJs;
    private Long taskId;
    private Long currencyId;
    private long failCount;
    private long remindCount;
    private final Map<String, Object> params = new HashMap<>();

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

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public JSONObject getCheckParamJs() {
        return checkParamJs;
    }

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    // The task record (sca_taskrecord) the check runs under, if any.
    Long getTaskId() {
        return taskId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getRemindCount() {
        return remindCount;
    }

    public void setRemindCount(long remindCount) {
        this.remindCount = remindCount;
    }

    // Free-form parameters shared with the check actions; never null.
    public Map<String, Object> getParams() {
        return params;
    }
}
