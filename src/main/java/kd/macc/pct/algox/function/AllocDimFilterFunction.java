/*
 * Runs as a grouped reduce step that removes rows whose bill dimension values conflict with the
 * matching cost object dimension values. The comma-separated allocdim field on each row lists the
 * dimension names to compare. Each name is looked up both as itself and with the costobject
 * prefix. Rows that pass are copied unchanged into the output, so the result meta is the input
 * meta.
 */
package kd.macc.pct.algox.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 按分摊维度过滤：行上单据维度值有值且与成本对象对应维度值不一致时，剔除该行
 * </p>
 */
public class AllocDimFilterFunction  extends ReduceGroupFunction {
    
    /**
     * For a dimension d, the cost object side is read from the column named costobject + d, e.g.
     * dept pairs with costobjectdept.
     */
    private static final String COSTOBJECT_DIM_PRE = "costobject";
    
    private final RowMeta rowMeta;
    
    public AllocDimFilterFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Filtering only drops rows and never reshapes them, so the output meta is the same one passed
     * in.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
    
    @Override
    public Iterator<Object[]> reduce(Iterator<Row> it) {
        
        int fieldCount = rowMeta.getFieldCount();
        // The code treats a negative index as a missing column; without an allocdim column, every
        // row is kept.
        int allocDimIndex = rowMeta.getFieldIndex("allocdim", false);
        
        List<Object[]> result = new ArrayList<>();
        
        while(it.hasNext()) {
            
            Row row = it.next();
            
            String allocDim = allocDimIndex >= 0 ? row.getString(allocDimIndex) : null;
            
            boolean match = true;
            
            if ( allocDim != null && !CadEmptyUtils.isEmpty(allocDim) ) {
                
                String[] dims = allocDim.split(",");
                
                // 按照分摊维度拆分，逐个比较单据维度值与成本对象对应维度值
                for (String dim : dims) {
                    
                    if ( CadEmptyUtils.isEmpty(dim) ) continue;
                    
                    // Trimming allows entries such as "dept, product", where " product" becomes
                    // "product" before the two columns are looked up.
                    dim = dim.trim();
                    
                    int billDimIdx = rowMeta.getFieldIndex(dim, false);
                    int coDimIdx = rowMeta.getFieldIndex(COSTOBJECT_DIM_PRE + dim, false);
                    
                    // A dimension without both columns in the meta cannot be compared, so it does
                    // not restrict the row.
                    if ( billDimIdx < 0 || coDimIdx < 0 ) continue;
                    
                    Object billDimVal = row.get(billDimIdx);
                    
                    // An empty bill value means the document places no limit on that dimension, so
                    // it never causes a row to be dropped.
                    if ( billDimVal == null || CadEmptyUtils.isEmpty(String.valueOf(billDimVal)) ) continue;
                    
                    Object coDimVal = row.get(coDimIdx);
                    
                    // equals is type-sensitive and the cost object value may be null: bill 101L
                    // with cost object 101L keeps the row, while bill 101L with null drops it. The
                    // first mismatch ends the loop.
                    if( !billDimVal.equals(coDimVal) ) {
                        match = false;
                        break;
                    }
                }
            }
            
            if ( match ) {
                // Copies every field into a new array, because the reduce output is built from
                // Object[] rows in the meta's field order.
                Object[] values = new Object[fieldCount];
                for (int i = 0 ; i < fieldCount ; i++) {
                    values[i] = row.get(i);
                }
                
                result.add(values);
            }
        }
        
        return result.iterator();
    }
}
