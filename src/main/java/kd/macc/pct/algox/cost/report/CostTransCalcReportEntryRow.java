/*
 * Maps one detail line of a cost calculation report onto the t_pct_costreportentry table for the
 * ORM layer. Each setter stores its value and then marks that property dirty in a lazily created
 * bit-set state, so the ORM layer can tell which columns were assigned. The row's Id links it to
 * its parent report, and Seq gives its position within that report.
 */
package kd.macc.pct.algox.cost.report;

import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName = "t_pct_costreportentry", dbRouteKey = "cal")
public class CostTransCalcReportEntryRow {
	private long entryId;
	private long id;
	private int seq;
	private String item;
	private String result;
	private String cnsmtime;
	private String checkdesc;

	/**
	 * Resolved once per class from the annotations on this type and shared by every instance; the
	 * lookups in getDataEntityState and setDirtyFlag both read its property collection.
	 */
	private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CostTransCalcReportEntryRow.class);
	/**
	 * Stays null until the first setter or getDataEntityState call, so an unmodified row never
	 * allocates dirty-tracking state.
	 */
	private BoolDataEntityState dataEntityState;

	public static IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	/**
	 * Synchronized so that two threads reaching the null check together cannot each build a state
	 * and lose the other's dirty bits. The BitSet is sized to the property count, giving one bit
	 * per property.
	 */
	public final synchronized DataEntityState getDataEntityState() {
		if (dataEntityState == null) {
			BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
			this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
		}
		return dataEntityState;
	}

	/**
	 * The name must match a key in the registered property collection, and the cast assumes it
	 * names a simple property. Going through getDataEntityState means the first setter call also
	 * creates the state.
	 */
	public void setDirtyFlag(String propName) {
		ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
		getDataEntityState().setDirty(prop, true);
	}

	/**
	 * The primary key of the entry table; the id below holds the parent report's key rather than
	 * this row's own.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
		setDirtyFlag("EntryId");
	}

	@SimplePropertyAttribute(alias = "fid", dbType = -5)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
		setDirtyFlag("Id");
	}

	@SimplePropertyAttribute(alias = "fseq", dbType = 4)
	public int getSeq() {
		return seq;
	}

	/**
	 * Set by CostTransCalcReportHeader.addNewEntryRow as a 1-based position, so a hand-set value
	 * can break the ordering that method keeps.
	 */
	public void setSeq(int seq) {
		this.seq = seq;
		setDirtyFlag("Seq");
	}

	@SimplePropertyAttribute(alias = "fitem", dbType = -9)
	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
		setDirtyFlag("Item");
	}

	@SimplePropertyAttribute(alias = "fresult", dbType = 1)
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
		setDirtyFlag("Result");
	}

	@SimplePropertyAttribute(alias = "fcnsmtime", dbType = -9)
	public String getCnsmtime() {
		return cnsmtime;
	}

	public void setCnsmtime(String cnsmtime) {
		this.cnsmtime = cnsmtime;
		setDirtyFlag("Cnsmtime");
	}

	@SimplePropertyAttribute(alias = "fcheckdesc", dbType = -9)
	public String getCheckdesc() {
		return checkdesc;
	}

	public void setCheckdesc(String checkdesc) {
		this.checkdesc = checkdesc;
		setDirtyFlag("Checkdesc");
	}

}
