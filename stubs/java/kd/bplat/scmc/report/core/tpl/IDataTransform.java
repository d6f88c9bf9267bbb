// Stand-in for the report framework's IDataTransform.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

// Transform applied to the final (local) result data.
public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
