/*
 * Maps one detail row of the calculation record to the t_pct_calcreportentry table through the
 * platform ORM annotations. Each setter stores its value and then flags that property as dirty in
 * a lazily created state object, so only changed columns are marked. The row's id links it to its
 * header, and seq orders the rows within that header.
 */
package kd.macc.pct.algox.calc;

import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(
    tableName = "t_pct_calcreportentry",
    dbRouteKey = "cal"
)
public class PctCalcReportEntryRow {
    private long entryId;
    private long id;
    private int seq;
    private String item;
    private String result;
    private String cnsmtime;
    private String checkdesc;
    /**
     * Built once per class from the annotated getters and shared by every instance; the dirty-flag
     * lookups below resolve property names against it.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(PctCalcReportEntryRow.class);
    private BoolDataEntityState dataEntityState;

    public PctCalcReportEntryRow() {
    }

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Created on first use with one dirty bit per property; synchronized so two threads calling it
     * first cannot each create a separate state and lose flags.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }

        return this.dataEntityState;
    }

    /**
     * The name must match a property of the entity type; every setter passes its getter name
     * without the "get" prefix, e.g. "EntryId".
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty)getDataEntityType().getProperties().get(propName);
        this.getDataEntityState().setDirty(prop, true);
    }

    /**
     * Primary key of the row, separate from id, which points at the header.
     */
    @SimplePropertyAttribute(
        isPrimaryKey = true,
        alias = "fentryid",
        dbType = -5
    )
    public long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
        this.setDirtyFlag("EntryId");
    }

    /**
     * Header id; PctCalcReportHeader.addNewEntryRow copies it in when it creates the row.
     */
    @SimplePropertyAttribute(
        alias = "fid",
        dbType = -5
    )
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
        this.setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(
        alias = "fseq",
        dbType = 4
    )
    public int getSeq() {
        return this.seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
        this.setDirtyFlag("Seq");
    }

    @SimplePropertyAttribute(
        alias = "fitem",
        dbType = -9
    )
    public String getItem() {
        return this.item;
    }

    public void setItem(String item) {
        this.item = item;
        this.setDirtyFlag("Item");
    }

    @SimplePropertyAttribute(
        alias = "fresult",
        dbType = 1
    )
    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
        this.setDirtyFlag("Result");
    }

    @SimplePropertyAttribute(
        alias = "fcnsmtime",
        dbType = -9
    )
    public String getCnsmtime() {
        return this.cnsmtime;
    }

    public void setCnsmtime(String cnsmtime) {
        this.cnsmtime = cnsmtime;
        this.setDirtyFlag("Cnsmtime");
    }

    @SimplePropertyAttribute(
        alias = "fcheckdesc",
        dbType = -9
    )
    public String getCheckdesc() {
        return this.checkdesc;
    }

    public void setCheckdesc(String checkdesc) {
        this.checkdesc = checkdesc;
        this.setDirtyFlag("Checkdesc");
    }
}
