/*
 * Persists the header row of a task run record to the table named in the class annotation and
 * tracks which of its columns have changed. Each setter stores its value and then marks the
 * matching property dirty in a per-instance state object that is created on first use. Dirty flags
 * are looked up by property name through the shared entity type, so the names passed in must match
 * the getter-derived property names, such as "Id" or "Progress". The entry rows of the run are
 * kept alongside in an in-memory map that callers fill and read directly.
 */
package kd.macc.pct.algox.calc;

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

/**
 * The route key selects the "cal" database route for every read and write of this entity.
 */
@DataEntityTypeAttribute(tableName = "t_sca_taskrecord", dbRouteKey = "cal")
public class PctTaskRecordHeader {

	private long id;

	private String taskName;

	private long taskConfig;

	private String status;

	private long executor;

	private Date startTime;

	private long time;

	private int progress;

	private String nextPage;

	private String nextPagePara;
	
	private String nextPagePara_Tag;

	/**
	 * Built once per class from the getter annotations; every instance shares it for property
	 * lookups and dirty tracking.
	 */
	private static final IDataEntityType dataEntityType =  OrmUtils.getDataEntityType(PctTaskRecordHeader.class);
	
	private BoolDataEntityState dataEntityState;

	public static IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	/**
	 * Lazily creates the state with a BitSet sized to the property count, all bits clear, so a
	 * fresh object starts with nothing dirty. It is synchronized so that two threads calling it
	 * first on one instance still get a single shared state.
	 */
	public final synchronized DataEntityState getDataEntityState() {
		if (this.dataEntityState == null) {
			BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
			this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
		}
		return this.dataEntityState;
	}

	/**
	 * The name is looked up in the entity type's property collection and cast to a simple
	 * property, so it must name an annotated getter exactly as the setters pass it, for example
	 * "Status" for getStatus.
	 */
	public void setDirtyFlag(String propName) {
		ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, true);
	}

	/**
	 * Lets a caller unmark a column that an earlier setter flagged.
	 */
	public void setDirtyFlagFalse(String propName) {
		ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, false);
	}

	/**
	 * The primary key is column fid; entry rows are linked to the header through this same value.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = java.sql.Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
		setDirtyFlag("Id");
	}

	@SimplePropertyAttribute(alias = "ftaskname", dbType = java.sql.Types.NVARCHAR)
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
		setDirtyFlag("TaskName");
	}

	@SimplePropertyAttribute(alias = "ftaskconfigid", dbType = java.sql.Types.BIGINT)
	public long getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(long taskConfig) {
		this.taskConfig = taskConfig;
		setDirtyFlag("TaskConfig");
	}

	@SimplePropertyAttribute(alias = "fstatus", dbType = java.sql.Types.CHAR)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		setDirtyFlag("Status");
	}

	@SimplePropertyAttribute(alias = "fexecutorid", dbType = java.sql.Types.BIGINT)
	public long getExecutor() {
		return executor;
	}

	public void setExecutor(long executor) {
		this.executor = executor;
		setDirtyFlag("Executor");
	}

	@SimplePropertyAttribute(alias = "fstarttime", dbType = java.sql.Types.DATE)
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
		setDirtyFlag("StartTime");
	}

	@SimplePropertyAttribute(alias = "ftime", dbType = java.sql.Types.BIGINT)
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
		setDirtyFlag("Time");
	}

	@SimplePropertyAttribute(alias = "fprogress", dbType = java.sql.Types.INTEGER)
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		setDirtyFlag("Progress");
	}

	@SimplePropertyAttribute(alias = "fnextpage", dbType = java.sql.Types.VARCHAR)
	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
		setDirtyFlag("NextPage");
	}
    @SimplePropertyAttribute(alias = "fnextpagepara", dbType = java.sql.Types.VARCHAR)
	public String getNextPagePara() {
		return nextPagePara;
	}

	public void setNextPagePara(String nextPagePara) {
		this.nextPagePara = nextPagePara;
		setDirtyFlag("NextPagePara");
	}
	
	/**
	 * Stored as a CLOB, so this column can hold text longer than the VARCHAR columns above.
	 */
	@SimplePropertyAttribute(alias = "fnextpagepara_tag", dbType = java.sql.Types.CLOB)
	public String getNextPagePara_Tag() {
		return nextPagePara_Tag;
	}

	public void setNextPagePara_Tag(String nextPagePara_Tag) {
		this.nextPagePara_Tag = nextPagePara_Tag;
		setDirtyFlag("NextPagePara_Tag");
	}

	/**
	 * LinkedHashMap keeps rows in insertion order, so iteration follows the order the rows were
	 * added. The key type is Long, and callers choose whether it holds a config detail id or an
	 * entry id.
	 */
	private Map<Long, PctTaskRecordEntryRow> entryRows = new LinkedHashMap<>();
	
	public Map<Long, PctTaskRecordEntryRow> getEntryRows() {
		return entryRows;
	}
}
