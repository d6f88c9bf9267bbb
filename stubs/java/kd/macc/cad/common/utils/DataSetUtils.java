// Stand-in for the shared cost library's DataSetUtils.
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    /** Union of the two data sets, the second aligned to the first one's columns by name. */
    public static DataSet union(DataSet first, DataSet second) {
        throw new UnsupportedOperationException("DataSetUtils.union");
    }
}
