/*
 * ORM row object for one entry of the task execution record, bound to table t_sca_taskrecordentry
 * under route key cal. Each getter carries its column alias and a java.sql.Types code. Each setter
 * stores the value and then flags that property dirty in a state object built on first use, which
 * lets the ORM tell which columns were changed.
 */
package kd.macc.pct.algox.calc;

import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 
 * PCT成本计算中心-计算任务执行记录分录RowDO
 * 
 */
@DataEntityTypeAttribute(tableName = "t_sca_taskrecordentry", dbRouteKey = "cal")
public class PctTaskRecordEntryRow {

  private long entryId;

  private long id;

  private int seq;

  private long detailConfig;

  private String detail;

  private String subName;

  private Date subStartIime;

  private long subTime;

  private String subStatus;

  private String remark;

  private String subNextEntity;

  private String subParam;

  private String subParam_Tag;

  /**
   * Built once from this class and shared by all instances; setDirtyFlag looks properties up in it
   * by the names the setters pass, such as "SubStartIime", so those strings must match the
   * property names here.
   */
  private static final IDataEntityType dataEntityType =
      OrmUtils.getDataEntityType(PctTaskRecordEntryRow.class);

  private BoolDataEntityState dataEntityState;

  public static IDataEntityType getDataEntityType() {
    return dataEntityType;
  }

  /**
   * Created on first use with one dirty bit per property, all clear; the method is synchronized so
   * concurrent first calls share a single state.
   */
  public final synchronized DataEntityState getDataEntityState() {
    if (this.dataEntityState == null) {
      BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
      this.dataEntityState =
          new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
    }
    return this.dataEntityState;
  }

  /**
   * The property named must be a simple property of this type, because the lookup result is cast
   * to ISimpleProperty before it is marked dirty.
   */
  public void setDirtyFlag(String propName) {
    ISimpleProperty prop =
        (ISimpleProperty) getDataEntityType().getProperties().get(propName);
    getDataEntityState().setDirty(prop, true);
  }

  /**
   * Primary key on column fentryid, typed BIGINT (java.sql.Types -5).
   */
  @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
  public long getEntryId() {
    return this.entryId;
  }

  /**
   * Every setter assigns the value and then flags its own property, so any set marks the column
   * dirty even when the value is unchanged.
   */
  public void setEntryId(long entryId) {
    this.entryId = entryId;
    setDirtyFlag("EntryId");
  }

  @SimplePropertyAttribute(alias = "fid", dbType = -5)
  public long getId() {
    return this.id;
  }

  public void setId(long id) {
    this.id = id;
    setDirtyFlag("Id");
  }

  /**
   * fseq is typed INTEGER (4).
   */
  @SimplePropertyAttribute(alias = "fseq", dbType = 4)
  public int getSeq() {
    return this.seq;
  }

  public void setSeq(int seq) {
    this.seq = seq;
    setDirtyFlag("Seq");
  }

  @SimplePropertyAttribute(alias = "fdetailconfigid", dbType = -5)
  public long getDetailConfig() {
    return this.detailConfig;
  }

  public void setDetailConfig(long detailConfig) {
    this.detailConfig = detailConfig;
    setDirtyFlag("DetailConfig");
  }

  @SimplePropertyAttribute(alias = "fdetail", dbType = 12)
  public String getDetail() {
    return this.detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
    setDirtyFlag("Detail");
  }

  @SimplePropertyAttribute(alias = "fsubname", dbType = 12)
  public String getSubName() {
    return this.subName;
  }

  public void setSubName(String subName) {
    this.subName = subName;
    setDirtyFlag("SubName");
  }

  /**
   * fsubstarttime is typed 91, which is java.sql.Types.DATE.
   */
  @SimplePropertyAttribute(alias = "fsubstarttime", dbType = 91)
  public Date getSubStartIime() {
    return this.subStartIime;
  }

  public void setSubStartIime(Date subStartIime) {
    this.subStartIime = subStartIime;
    setDirtyFlag("SubStartIime");
  }

  @SimplePropertyAttribute(alias = "fsubtime", dbType = -5)
  public long getSubTime() {
    return this.subTime;
  }

  public void setSubTime(long subTime) {
    this.subTime = subTime;
    setDirtyFlag("SubTime");
  }

  /**
   * fsubstatus is typed CHAR (1).
   */
  @SimplePropertyAttribute(alias = "fsubstatus", dbType = 1)
  public String getSubStatus() {
    return this.subStatus;
  }

  public void setSubStatus(String subStatus) {
    this.subStatus = subStatus;
    setDirtyFlag("SubStatus");
  }

  /**
   * fremark is NVARCHAR (-9), unlike the VARCHAR (12) text columns.
   */
  @SimplePropertyAttribute(alias = "fremark", dbType = -9)
  public String getRemark() {
    return this.remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
    setDirtyFlag("Remark");
  }

  @SimplePropertyAttribute(alias = "fsubnextentity", dbType = 12)
  public String getSubNextEntity() {
    return this.subNextEntity;
  }

  public void setSubNextEntity(String subNextEntity) {
    this.subNextEntity = subNextEntity;
    setDirtyFlag("SubNextEntity");
  }

  @SimplePropertyAttribute(alias = "fsubparam", dbType = 12)
  public String getSubParam() {
    return this.subParam;
  }

  public void setSubParam(String subParam) {
    this.subParam = subParam;
    setDirtyFlag("SubParam");
  }

  /**
   * fsubparam_tag is typed CLOB (2005), the only large-text column in this row.
   */
  @SimplePropertyAttribute(alias = "fsubparam_tag", dbType = 2005)
  public String getSubParam_Tag() {
    return this.subParam_Tag;
  }

  public void setSubParam_Tag(String subParam_Tag) {
    this.subParam_Tag = subParam_Tag;
    setDirtyFlag("SubParam_Tag");
  }
}
