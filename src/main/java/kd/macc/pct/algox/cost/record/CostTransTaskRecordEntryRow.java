/*
 * Maps one row of t_sca_taskrecordentry on the cal route to a Java object whose getters carry the
 * column aliases and SQL types. Every setter stores its value and then marks the matching property
 * dirty in a lazily created BoolDataEntityState. That state therefore shows which fields were
 * assigned since the object was built. The entity type is read once from this class's annotations
 * and shared by all instances.
 */
package kd.macc.pct.algox.cost.record;

import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName="t_sca_taskrecordentry", dbRouteKey="cal")
public class CostTransTaskRecordEntryRow{
	/**
	 * Primary key, stored in fentryid, and separate from id, which maps to fid.
	 */
	private long entryId;
	private long id;
	private int seq;
	private long detailConfig;
	private String detail;
	private String subName;
	private java.util.Date subStartTime;
	private long subTime;
	private String subStatus;
	private String remark;
	private String subNextEntity;
	private String subParam;
	private String subParam_Tag;
	/**
	 * Built once at class load from the annotations; the property list it exposes sets the size of
	 * the dirty bitset and the names that setDirtyFlag can look up.
	 */
	private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CostTransTaskRecordEntryRow.class);
	private BoolDataEntityState dataEntityState;
	public static IDataEntityType getDataEntityType() {
		return dataEntityType;
	}
	/**
	 * Synchronized so two threads making the first call cannot each build a separate state and
	 * lose dirty bits set through the other. The bitset gets one bit per property, and all bits
	 * start clear.
	 */
	public final synchronized DataEntityState getDataEntityState() {
		if (dataEntityState == null) {
			java.util.BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
			dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
		}
		return dataEntityState;
	}
	/**
	 * The name must be a property key of the entity type; each setter passes its getter name
	 * without the get prefix, for example "SubStatus".
	 */
	public void setDirtyFlag(String propName) {
		ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, true);
	}
	/**
	 * isPrimaryKey marks this as the key column by which the ORM addresses the row.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true, alias="fentryid", dbType=java.sql.Types.BIGINT)
	public long getEntryId() {
		return entryId;
	}
	public void setEntryId(long entryId) {
		this.entryId = entryId;
		setDirtyFlag("EntryId");
	}
	@SimplePropertyAttribute(alias="fid", dbType=java.sql.Types.BIGINT)
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
		setDirtyFlag("Id");
	}
	@SimplePropertyAttribute(alias="fseq", dbType=java.sql.Types.INTEGER)
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
		setDirtyFlag("Seq");
	}
	@SimplePropertyAttribute(alias="fdetailconfigid", dbType=java.sql.Types.BIGINT)
	public long getDetailConfig() {
		return detailConfig;
	}
	public void setDetailConfig(long detailConfig) {
		this.detailConfig = detailConfig;
		setDirtyFlag("DetailConfig");
	}
	@SimplePropertyAttribute(alias="fdetail", dbType=java.sql.Types.VARCHAR)
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
		setDirtyFlag("Detail");
	}
	@SimplePropertyAttribute(alias="fsubname", dbType=java.sql.Types.VARCHAR)
	public String getSubName() {
		return subName;
	}
	public void setSubName(String subName) {
		this.subName = subName;
		setDirtyFlag("SubName");
	}
	@SimplePropertyAttribute(alias="fsubstarttime", dbType=java.sql.Types.DATE)
	public java.util.Date getSubStartTime() {
		return subStartTime;
	}
	public void setSubStartTime(java.util.Date subStartTime) {
		this.subStartTime = subStartTime;
		setDirtyFlag("SubStartTime");
	}
	@SimplePropertyAttribute(alias="fsubtime", dbType=java.sql.Types.BIGINT)
	public long getSubTime() {
		return subTime;
	}
	public void setSubTime(long subTime) {
		this.subTime = subTime;
		setDirtyFlag("SubTime");
	}
	@SimplePropertyAttribute(alias="fsubstatus", dbType=java.sql.Types.CHAR)
	public String getSubStatus() {
		return subStatus;
	}
	public void setSubStatus(String subStatus) {
		this.subStatus = subStatus;
		setDirtyFlag("SubStatus");
	}
	@SimplePropertyAttribute(alias="fremark", dbType=java.sql.Types.NVARCHAR)
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
		setDirtyFlag("Remark");
	}
	@SimplePropertyAttribute(alias="fsubnextentity", dbType=java.sql.Types.VARCHAR)
	public String getSubNextEntity() {
		return subNextEntity;
	}
	public void setSubNextEntity(String subNextEntity) {
		this.subNextEntity = subNextEntity;
		setDirtyFlag("SubNextEntity");
	}
	@SimplePropertyAttribute(alias="fsubparam", dbType=java.sql.Types.VARCHAR)
	public String getSubParam() {
		return subParam;
	}
	public void setSubParam(String subParam) {
		this.subParam = subParam;
		setDirtyFlag("SubParam");
	}
	/**
	 * This property is typed CLOB, unlike the VARCHAR subParam beside it, so it can hold longer
	 * text.
	 */
	@SimplePropertyAttribute(alias="fsubparam_tag", dbType=java.sql.Types.CLOB)
	public String getSubParam_Tag() {
		return subParam_Tag;
	}
	public void setSubParam_Tag(String subParam_Tag) {
		this.subParam_Tag = subParam_Tag;
		setDirtyFlag("SubParam_Tag");
	}
}
