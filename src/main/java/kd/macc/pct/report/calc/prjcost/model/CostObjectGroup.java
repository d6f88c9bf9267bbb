/*
 * Holds one group of cost objects that share an accounting org, cost account, business type, app
 * code and book currency, together with the earliest period and its cutoff time and the project
 * and WBS ids collected from those objects. The instance is a plain mutable bean with no logic.
 * Callers fill its fields through the setters and read them back through the getters.
 */
package kd.macc.pct.report.calc.prjcost.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CostObjectGroup {
	private Long orgId;           // 核算组织ID
	private Long costAccountId;   // 成本账簿ID
	/**
	 * The three id lists start as empty ArrayLists, so callers can add ids straight through the
	 * getters without a null check. They only become null if a setter is given null.
	 */
	private List<Long> costObjectIds = new ArrayList<>(); //成本对象id列表
	private Long earliestPeriodId; // 最早期间
	/**
	 * This is the cutoff time belonging to earliestPeriodId. Nothing in this class keeps the two
	 * in step, so whoever sets one must also set the other.
	 */
	private Date earliestTime;     // 最早期间的截止时间
	private List<Long> projectIds = new ArrayList<>();// 收集成本对象中项目ID列表
	private List<Long> wbsIds = new ArrayList<>();// 收集成本对象中WBS任务ID列表
	private String bizType; // 汇总维度类型
	private String appnum; // 应用编码
	private Long bookCurrency; // 账簿币种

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

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    /**
     * The list passed in is stored as the same reference, not copied. Later changes made through
     * either reference are seen by this group.
     */
    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Long getEarliestPeriodId() {
        return earliestPeriodId;
    }

    public void setEarliestPeriodId(Long earliestPeriodId) {
        this.earliestPeriodId = earliestPeriodId;
    }

    public Date getEarliestTime() {
        return earliestTime;
    }

    public void setEarliestTime(Date earliestTime) {
        this.earliestTime = earliestTime;
    }

    public List<Long> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(List<Long> projectIds) {
        this.projectIds = projectIds;
    }

    public List<Long> getWbsIds() {
        return wbsIds;
    }

    public void setWbsIds(List<Long> wbsIds) {
        this.wbsIds = wbsIds;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getBookCurrency() {
        return bookCurrency;
    }

    public void setBookCurrency(Long bookCurrency) {
        this.bookCurrency = bookCurrency;
    }
}
