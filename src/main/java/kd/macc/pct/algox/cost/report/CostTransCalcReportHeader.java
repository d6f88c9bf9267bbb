/*
 * Maps the header of a cost calculation report onto the t_pct_costreport table, holding
 * organisation, cost account, period, bill fields, timing, progress and an instance id. Like the
 * entry rows, each setter records the value and then sets that property's dirty bit, and the
 * bit-set state is created on first use. The header also keeps an in-memory list of its detail
 * rows. addNewEntryRow creates each row, copies the header id into it and numbers it in insertion
 * order, so the header id should be assigned before any rows are added.
 */
package kd.macc.pct.algox.cost.report;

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

@DataEntityTypeAttribute(tableName = "t_pct_costreport", dbRouteKey = "cal")
public class CostTransCalcReportHeader {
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
	 * Not annotated as a mapped property, so changes to this list set no dirty bit on the header.
	 * It starts empty and is never replaced, so getEntryRows never returns null.
	 */
	private List<CostTransCalcReportEntryRow> entryRows = new ArrayList<>();

	/**
	 * Built once from this class's annotations and shared by all headers; it is the property
	 * collection that the dirty names in the setters must match.
	 */
	private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CostTransCalcReportHeader.class);
	private BoolDataEntityState dataEntityState;

	public static IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls share one state; the BitSet holds one
	 * bit per mapped property.
	 */
	public final synchronized DataEntityState getDataEntityState() {
		if (dataEntityState == null) {
			BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
			this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
		}
		return dataEntityState;
	}

	/**
	 * A name not present in the registered properties, or one that is not a simple property, will
	 * not resolve to a usable ISimpleProperty.
	 */
	public void setDirtyFlag(String propName) {
		ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, true);
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = -5)
	public long getId() {
		return id;
	}

	/**
	 * Rows that already exist keep the id they copied when they were created; only rows added
	 * afterwards see the new value.
	 */
	public void setId(long id) {
		this.id = id;
		setDirtyFlag("Id");
	}

	@SimplePropertyAttribute(alias = "forgid", dbType = -5)
	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
		setDirtyFlag("Org");
	}

	@SimplePropertyAttribute(alias = "fbillno", dbType = -9)
	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
		setDirtyFlag("Billno");
	}

	@SimplePropertyAttribute(alias = "finstanceid", dbType = -9)
	public String getInstanceid() {
		return instanceid;
	}

	public void setInstanceid(String instanceid) {
		this.instanceid = instanceid;
		setDirtyFlag("Instanceid");
	}

	@SimplePropertyAttribute(alias = "fbillstatus", dbType = 1)
	public String getBillstatus() {
		return billstatus;
	}

	public void setBillstatus(String billstatus) {
		this.billstatus = billstatus;
		setDirtyFlag("Billstatus");
	}

	@SimplePropertyAttribute(alias = "fcostaccountid", dbType = -5)
	public long getCostAccount() {
		return costAccount;
	}

	public void setCostAccount(long costAccount) {
		this.costAccount = costAccount;
		setDirtyFlag("CostAccount");
	}

	@SimplePropertyAttribute(alias = "fperiodid", dbType = -5)
	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
		setDirtyFlag("Period");
	}

	@SimplePropertyAttribute(alias = "fexecutorid", dbType = -5)
	public long getExecutor() {
		return executor;
	}

	public void setExecutor(long executor) {
		this.executor = executor;
		setDirtyFlag("Executor");
	}

	@SimplePropertyAttribute(alias = "fcalcdate", dbType = 91)
	public Date getCalcdate() {
		return calcdate;
	}

	public void setCalcdate(Date calcdate) {
		this.calcdate = calcdate;
		setDirtyFlag("Calcdate");
	}

	@SimplePropertyAttribute(alias = "fbilltype", dbType = 1)
	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
		setDirtyFlag("Billtype");
	}

	/**
	 * The field is a primitive long, so this boxes it and never returns null.
	 */
	@SimplePropertyAttribute(alias = "fusetime", dbType = -5)
	public Long getUsetime() {
		return usetime;
	}

	/**
	 * The argument is auto-unboxed into the long field, so passing null throws
	 * NullPointerException before the dirty flag is set.
	 */
	public void setUsetime(Long usetime) {
		this.usetime = usetime;
		setDirtyFlag("Usetime");
	}

	@SimplePropertyAttribute(alias = "ftype", dbType = 1)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		setDirtyFlag("Type");
	}

	@SimplePropertyAttribute(alias = "fprogress", dbType = 4)
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		setDirtyFlag("Progress");
	}

	/**
	 * Returns the live list, so additions made by callers bypass the id and seq numbering that
	 * addNewEntryRow applies.
	 */
	public List<CostTransCalcReportEntryRow> getEntryRows() {
		return entryRows;
	}

	/**
	 * Seq is the list size plus one at the time of the call: with two rows already present, the
	 * new row gets seq 3. Both setters run on the new row, so its Id and Seq dirty bits are
	 * already set when it is returned.
	 */
	public CostTransCalcReportEntryRow addNewEntryRow() {
		CostTransCalcReportEntryRow newEntryRow = new CostTransCalcReportEntryRow();
		newEntryRow.setId(getId());
		newEntryRow.setSeq(entryRows.size() + 1);
		entryRows.add(newEntryRow);
		return newEntryRow;
	}

}
