// Stand-in for the host platform's OrmInput.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.store.DataSets;
import kd.bos.host.store.Orm;
import kd.bos.orm.query.QFilter;

// An entity query (entity, selected fields, filters) used as a job input. A given row meta names
// and types the selected fields by position.
public class OrmInput implements Input {

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    // The host's job reads the input as a (re-runnable) data set over the store.
    @Override
    public DataSet toDataSet() {
        DataSet ds = Orm.queryDataSet(entityName, selectFields, filters, null, -1);
        return rowMeta == null ? ds : DataSets.retype(ds, rowMeta);
    }
}
