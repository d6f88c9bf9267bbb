// Stand-in for the host platform's BusinessDataWriter.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.meta.OrmClassType;
import kd.bos.host.store.Orm;
import kd.bos.host.store.OrmClasses;

/**
 * Writes objects of a type straight to its table: save writes every column (insert or update by
 * pk); update writes the columns whose dirty flag is set (every column of an object without
 * dirty flags). DynamicObjects are saved whole.
 */
public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] dataEntities) {
        if (type instanceof OrmClassType ormType) {
            OrmClasses.save(ormType, dataEntities);
            return;
        }
        Orm.save(dynamicObjects(dataEntities));
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        if (type instanceof OrmClassType ormType) {
            OrmClasses.update(ormType, dataEntities);
            return;
        }
        Orm.save(dynamicObjects(dataEntities));
    }

    private static DynamicObject[] dynamicObjects(Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return objs;
    }
}
