/*
 * Stand-in of the host platform's BusinessDataServiceHelper: new objects, and the first saved
 * object of an entity that meets the filters. A filter's property is a path such as
 * "masterid.id" that follows references; a reference at its end reads as its pk.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        for (DynamicObject dataEntity : SaveServiceHelper.stored(entityName)) {
            if (QueryServiceHelper.meets(filters, path -> resolve(dataEntity, path))) {
                return dataEntity;
            }
        }
        return null;
    }

    static Object resolve(DynamicObject dataEntity, String path) {
        Object value = dataEntity;
        for (String property : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(property);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
