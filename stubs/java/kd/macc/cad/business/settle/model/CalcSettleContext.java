// Stand-in for the shared cost library's settle-task context (the type of AbstractSettleTask.context).
package kd.macc.cad.business.settle.model;

import java.util.Date;

// Filled by the settle framework before a task runs; tasks only read it.
public class CalcSettleContext {

    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    private String appnum;
    private String calcparam;
    private Date startDate;
    private Date endDate;
    private Long currencyId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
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

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
