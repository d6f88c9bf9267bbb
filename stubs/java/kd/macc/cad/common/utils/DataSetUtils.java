// Stand-in for the shared cost library's DataSetUtils.
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    /** Union of the two data sets, the second aligned to the first one's columns by name. */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }
}
