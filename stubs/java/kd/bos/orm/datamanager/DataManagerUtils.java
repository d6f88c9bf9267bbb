// Stand-in for the host platform's DataManagerUtils.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType type) {
        throw new UnsupportedOperationException("DataManagerUtils.getDataManager");
    }
}
