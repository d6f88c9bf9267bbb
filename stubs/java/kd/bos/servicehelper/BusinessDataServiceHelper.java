// Stand-in for the host platform's BusinessDataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Loads full business objects (with references and entries) from the store. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.newDynamicObject");
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }
}
