/*
 * Maps the calculation record header to the t_pct_calcreport table through the platform ORM
 * annotations and owns its detail rows in memory. Each setter stores its value and flags that
 * property dirty in a lazily created state object, as the entry row does. Rows are created through
 * addNewEntryRow, which copies the header id and numbers them in order, so the id must be set
 * before rows are added.
 */
package kd.macc.pct.algox.calc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * Uses the same routing key as the entry table, so header and rows route alike.
 */
@DataEntityTypeAttribute(
    tableName = "t_pct_calcreport",
    dbRouteKey = "cal"
)
public class PctCalcReportHeader {
    private long id;
    private long org;
    private long costAccount;
    private long period;
    private String billtype;
    private String billno;
    private String billstatus;
    private long executor;
    private Date calcdate;
    private long usetime;
    private String type;
    private int progress;
    private String instanceid;
    /**
     * Starts empty and carries no property annotation, so its rows are kept apart from the
     * header's own mapped columns.
     */
    private List<PctCalcReportEntryRow> entryRows = new ArrayList<>();
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(PctCalcReportHeader.class);
    private BoolDataEntityState dataEntityState;

    public PctCalcReportHeader() {
    }

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Created on first use with one dirty bit per property; synchronized so concurrent first calls
     * share one state.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }

        return this.dataEntityState;
    }

    /**
     * The name must match a property of the entity type; setters pass the getter name without
     * "get", e.g. "CostAccount".
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
        this.getDataEntityState().setDirty(prop, true);
    }

    @SimplePropertyAttribute(
        isPrimaryKey = true,
        alias = "fid",
        dbType = -5
    )
    public long getId() {
        return this.id;
    }

    /**
     * Rows already added keep the id they copied earlier; only rows created after this call get
     * the new value.
     */
    public void setId(long id) {
        this.id = id;
        this.setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(
        alias = "forgid",
        dbType = -5
    )
    public long getOrg() {
        return this.org;
    }

    public void setOrg(long org) {
        this.org = org;
        this.setDirtyFlag("Org");
    }

    @SimplePropertyAttribute(
        alias = "fbillno",
        dbType = -9
    )
    public String getBillno() {
        return this.billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
        this.setDirtyFlag("Billno");
    }

    @SimplePropertyAttribute(
        alias = "finstanceid",
        dbType = -9
    )
    public String getInstanceid() {
        return this.instanceid;
    }

    public void setInstanceid(String instanceid) {
        this.instanceid = instanceid;
        this.setDirtyFlag("Instanceid");
    }

    @SimplePropertyAttribute(
        alias = "fbillstatus",
        dbType = 1
    )
    public String getBillstatus() {
        return this.billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
        this.setDirtyFlag("Billstatus");
    }

    @SimplePropertyAttribute(
        alias = "fcostaccount",
        dbType = -5
    )
    public long getCostAccount() {
        return this.costAccount;
    }

    public void setCostAccount(long costAccount) {
        this.costAccount = costAccount;
        this.setDirtyFlag("CostAccount");
    }

    @SimplePropertyAttribute(
        alias = "fperiod",
        dbType = -5
    )
    public long getPeriod() {
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
        this.setDirtyFlag("Period");
    }

    @SimplePropertyAttribute(
        alias = "fexecutor",
        dbType = -5
    )
    public long getExecutor() {
        return this.executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
        this.setDirtyFlag("Executor");
    }

    @SimplePropertyAttribute(
        alias = "fcalcdate",
        dbType = 91
    )
    public Date getCalcdate() {
        return this.calcdate;
    }

    public void setCalcdate(Date calcdate) {
        this.calcdate = calcdate;
        this.setDirtyFlag("Calcdate");
    }

    @SimplePropertyAttribute(
        alias = "fbilltype",
        dbType = 1
    )
    public String getBilltype() {
        return this.billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
        this.setDirtyFlag("Billtype");
    }

    @SimplePropertyAttribute(
        alias = "fusetime",
        dbType = -5
    )
    public Long getUsetime() {
        return this.usetime;
    }

    public void setUsetime(Long usetime) {
        this.usetime = usetime;
        this.setDirtyFlag("Usetime");
    }

    @SimplePropertyAttribute(
        alias = "ftype",
        dbType = 1
    )
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
        this.setDirtyFlag("Type");
    }

    @SimplePropertyAttribute(
        alias = "fprogress",
        dbType = 4
    )
    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        this.setDirtyFlag("Progress");
    }

    /**
     * Returns the live list itself, so rows added or removed through it change this header
     * directly.
     */
    public List<PctCalcReportEntryRow> getEntryRows() {
        return this.entryRows;
    }

    /**
     * Numbers rows from 1 by list size: with two rows present the new row gets seq 3. Rows removed
     * from the list leave gaps or repeats in later numbers, because seq is computed from the
     * current size.
     */
    public PctCalcReportEntryRow addNewEntryRow() {
        PctCalcReportEntryRow row = new PctCalcReportEntryRow();
        row.setId(this.getId());
        row.setSeq(this.entryRows.size() + 1);
        this.entryRows.add(row);
        return row;
    }
}
