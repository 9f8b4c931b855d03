/*
 * Stand-in of the host platform's SaveServiceHelper: saving keeps the objects in memory, by
 * entity, where the stand-in's load and query helpers read them. An object saved without an id
 * gets one.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>(16);

    private static long nextId = 100000L;

    public static synchronized DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getPkValue() == null) {
                dataEntity.set("id", nextId++);
            }
            List<DynamicObject> saved = STORE.computeIfAbsent(dataEntity.getEntityName(), name -> new ArrayList<>());
            if (!saved.contains(dataEntity)) {
                saved.add(dataEntity);
            }
        }
        return dataEntities;
    }

    /** Stand-in only: the objects saved under the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> stored(String entityName) {
        return new ArrayList<>(STORE.getOrDefault(entityName, new ArrayList<>()));
    }
}
