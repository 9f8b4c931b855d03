/*
 * Stand-in of the host platform's DynamicObject: a business object kept in memory, its
 * properties by name. A reference is another DynamicObject; an entry collection is a
 * DynamicObjectCollection. The pk is the property "id".
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new HashMap<>(16);

    /** Stand-in only: an object of the named entity. */
    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** Stand-in only: the entity the object is saved under. */
    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** An unset boolean reads false. */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    /** An unset int reads 0. */
    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An unset collection is created empty, as the host's entity schema would hold it. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name);
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return get("id");
    }
}
