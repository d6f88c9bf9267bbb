// Stand-in for the host platform's BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.meta.OrmClassType;
import kd.bos.host.store.Orm;
import kd.bos.host.store.OrmClasses;
import kd.bos.orm.query.QFilter;

/**
 * Loads full business objects (with references and entries) from the store. The select lists
 * are accepted; the objects always carry every field of their type. A missing object is null.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }

    /** Objects of an entity type in pk order; for an ORM class type, instances of the class. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        if (type instanceof OrmClassType ormType) {
            return OrmClasses.load(ormType, Arrays.asList(pks));
        }
        return load(pks, (DynamicObjectType) type);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        // selectProperties is not passed on, so every object here carries all fields of its type.
        // On the platform, the loaded objects carry only the listed fields, so code that reads an
        // unlisted field can pass here and fail there.
        return Orm.load(EntityMetadata.get(entityName), filters, orderBy, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return single(pk, EntityMetadata.get(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return single(pk, EntityMetadata.get(entityName));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = Orm.load(EntityMetadata.get(entityName), filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // Here every call reads the store, with no cache in between; the platform serves these
        // calls from a cache.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return single(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static DynamicObject single(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] objs = Orm.load(type, Arrays.asList(pk));
        return objs.length == 0 ? null : objs[0];
    }
}
