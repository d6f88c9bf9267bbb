// Stand-in for the host platform's SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.meta.OrmClassType;
import kd.bos.host.store.Orm;
import kd.bos.host.store.OrmClasses;

/**
 * Writes objects to the store directly, without an operation: inserted or updated by pk (new
 * objects get ids), entries written and entry rows no longer present removed.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    /** Objects of the type; for an ORM class type, instances of the class (all columns written). */
    public static void save(IDataEntityType type, Object[] dataEntities) {
        if (type instanceof OrmClassType ormType) {
            OrmClasses.save(ormType, dataEntities);
            return;
        }
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        Orm.save(objs);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }
}
