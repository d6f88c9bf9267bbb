// Stand-in for the report framework's IDataXTransform.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

// Transform applied to the distributed data while the report is built.
public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
