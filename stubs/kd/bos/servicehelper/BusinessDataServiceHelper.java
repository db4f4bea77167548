/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Loads and saves whole records (copies from the stub store). The field lists select nothing
 * here: a loaded record carries all its fields.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    /** The records of the keys that exist, in the order of the keys. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        if (pkArray != null) {
            for (Object pk : pkArray) {
                DynamicObject obj = Store.get(type.getName(), pk);
                if (obj != null) {
                    result.add(obj);
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    /** The first record matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = Store.query(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The records of the keys that exist, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (pkArray != null) {
            for (Object pk : pkArray) {
                DynamicObject obj = Store.get(entityName, pk);
                if (obj != null) {
                    result.put(obj.getPkValue(), obj);
                }
            }
        }
        return result;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }
}
