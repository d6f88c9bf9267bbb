// Stand-in for the host platform's DataManagerUtils.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.meta.OrmClassType;
import kd.bos.host.store.OrmClasses;

public class DataManagerUtils {

    /** The reader of an ORM class type's table. */
    public static IDataManager getDataManager(IDataEntityType type) {
        if (!(type instanceof OrmClassType ormType)) {
            throw new IllegalArgumentException("Not an ORM class type: " + type.getName());
        }
        return new IDataManager() {
            // Kept but not used by read in this stub; on the platform, setting it reads only
            // header rows.
            private boolean selectHeadOnly;

            @Override
            public void setSelectHeadOnly(boolean selectHeadOnly) {
                this.selectHeadOnly = selectHeadOnly;
            }

            @Override
            public Object[] read(ReadWhere where) {
                return OrmClasses.read(ormType, where.getSql(), where.getParams());
            }
        };
    }
}
