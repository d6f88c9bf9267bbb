/*
 * Maps one row of t_sca_taskrecord on the cal route to a Java object, using the same pattern as
 * CostTransTaskRecordEntryRow where each setter marks its property dirty. It adds a method that
 * clears one dirty flag and an in-memory map of entry rows. Setters record each assignment in a
 * lazily created BoolDataEntityState keyed by property name, and setDirtyFlagFalse reverses that
 * for one property. The entry rows map is only held and exposed here; nothing in this class reads
 * or persists it.
 */
package kd.macc.pct.algox.cost.record;

import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName="t_sca_taskrecord", dbRouteKey="cal")
public class CostTransTaskRecordHeader{
	private long id;
	private String taskName;
	private long taskConfig;
	private String status;
	private long executor;
	private java.util.Date startTime;
	private long time;
	private int progress;
	private String nextPage;
	private String nextPagePara;
	private String nextPagePara_Tag;
	private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CostTransTaskRecordHeader.class);
	/**
	 * Null until getDataEntityState first runs, so read it only through that method.
	 */
	private BoolDataEntityState dataEntityState;
	/**
	 * Keyed by a Long id; LinkedHashMap returns rows in insertion order when iterated, and putting
	 * an existing key replaces that row in place.
	 */
	private Map<Long, CostTransTaskRecordEntryRow> entryRows = new LinkedHashMap<>();

	public static IDataEntityType getDataEntityType() {
		return dataEntityType;
	}
	/**
	 * Synchronized lazy creation: the first caller builds a bitset with one clear bit per
	 * property, and every later caller, on any thread, shares that state.
	 */
	public final synchronized DataEntityState getDataEntityState() {
		if (dataEntityState == null) {
			java.util.BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
			dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
		}
		return dataEntityState;
	}
	public void setDirtyFlag(String propName) {
		ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, true);
	}
	
	/**
	 * Clears one property's dirty bit, undoing setDirtyFlag for that name; for example,
	 * setProgress(50) followed by setDirtyFlagFalse("Progress") leaves progress at 50 but no
	 * longer marked dirty.
	 */
	public void setDirtyFlagFalse(String propName) {
		ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, false);
	}
	@SimplePropertyAttribute(isPrimaryKey = true, alias="fid", dbType=java.sql.Types.BIGINT)
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
		setDirtyFlag("Id");
	}
	@SimplePropertyAttribute(alias="ftaskname", dbType=java.sql.Types.NVARCHAR)
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
		setDirtyFlag("TaskName");
	}
	@SimplePropertyAttribute(alias="ftaskconfigid", dbType=java.sql.Types.BIGINT)
	public long getTaskConfig() {
		return taskConfig;
	}
	public void setTaskConfig(long taskConfig) {
		this.taskConfig = taskConfig;
		setDirtyFlag("TaskConfig");
	}
	@SimplePropertyAttribute(alias="fstatus", dbType=java.sql.Types.CHAR)
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
		setDirtyFlag("Status");
	}
	@SimplePropertyAttribute(alias="fexecutorid", dbType=java.sql.Types.BIGINT)
	public long getExecutor() {
		return executor;
	}
	public void setExecutor(long executor) {
		this.executor = executor;
		setDirtyFlag("Executor");
	}
	@SimplePropertyAttribute(alias="fstarttime", dbType=java.sql.Types.DATE)
	public java.util.Date getStartTime() {
		return startTime;
	}
	public void setStartTime(java.util.Date startTime) {
		this.startTime = startTime;
		setDirtyFlag("StartTime");
	}
	@SimplePropertyAttribute(alias="ftime", dbType=java.sql.Types.BIGINT)
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
		setDirtyFlag("Time");
	}
	@SimplePropertyAttribute(alias="fprogress", dbType=java.sql.Types.INTEGER)
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
		setDirtyFlag("Progress");
	}
	@SimplePropertyAttribute(alias="fnextpage", dbType=java.sql.Types.VARCHAR)
	public String getNextPage() {
		return nextPage;
	}
	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
		setDirtyFlag("NextPage");
	}
	@SimplePropertyAttribute(alias="fnextpagepara", dbType=java.sql.Types.VARCHAR)
	public String getNextPagePara() {
		return nextPagePara;
	}
	public void setNextPagePara(String nextPagePara) {
		this.nextPagePara = nextPagePara;
		setDirtyFlag("NextPagePara");
	}
	/**
	 * Stored as CLOB, while nextPagePara beside it is VARCHAR, so this property can take longer
	 * text.
	 */
	@SimplePropertyAttribute(alias="fnextpagepara_tag", dbType=java.sql.Types.CLOB)
	public String getNextPagePara_Tag() {
		return nextPagePara_Tag;
	}
	public void setNextPagePara_Tag(String nextPagePara_Tag) {
		this.nextPagePara_Tag = nextPagePara_Tag;
		setDirtyFlag("NextPagePara_Tag");
	}

	/**
	 * Returns the live map rather than a copy, so callers add and remove entry rows directly on
	 * this header.
	 */
	public Map<Long, CostTransTaskRecordEntryRow> getEntryRows() {
		return entryRows;
	}
}
