/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store, one per JVM: records by entity and primary key. It keeps copies and hands
 * out copies; a reference is kept as the referenced entity and key and read afresh when a loaded
 * copy reads it.
 */
public final class Store {
    /** First global id: beyond the int range, as the platform's long ids are. */
    public static final long FIRST_ID = 1_500_000_000_000L;

    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    /** A reference kept in the store: read as the referenced record when the copy reads it. */
    public static final class Ref {
        private final String entity;
        private final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        /** The record now stored, or one carrying the id when there is none. */
        public DynamicObject resolve() {
            DynamicObject found = get(entity, pk);
            if (found != null) {
                return found;
            }
            DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            bare.values().put("id", pk);
            return bare;
        }
    }

    /** Empties the store and the distributed cache. */
    public static synchronized void reset() {
        tables = new HashMap<>();
        CacheFactory.getCommonCacheFactory().clearAll();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Assigns missing keys (entry rows included) to the given objects and stores copies of them. */
    public static synchronized void save(DynamicObject... objs) {
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            assignKeys(obj);
            String entity = entityOf(obj.getDataEntityType().getName());
            tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(obj.getPkValue(), copy(obj, true, false));
        }
    }

    /** Assigns missing keys to an object and its entry rows (and numbers the rows). */
    public static void assignKeys(DynamicObject obj) {
        if (isEmptyKey(obj.values().get("id"))) {
            obj.values().put("id", newId());
        } else {
            obj.values().put("id", normalizeKey(obj.values().get("id")));
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && isEntry(obj, e.getKey())) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    assignKeys(row);
                    row.values().put("seq", seq++);
                }
            }
        }
    }

    private static boolean isEntry(DynamicObject obj, String name) {
        return obj.fieldMeta(name) == null || "entry".equals(obj.fieldMeta(name).getType());
    }

    private static boolean isEmptyKey(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String s = pk.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** Keys are Longs; a numeric key of any type (or text) becomes a Long. */
    public static Object normalizeKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            try {
                return Long.parseLong(((String) pk).trim());
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }

    /** Copies of the records of an entity that match all the filters, in the order they were first stored. */
    public static synchronized DynamicObject[] query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = tables.get(entityOf(entity));
        if (table == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject stored : new ArrayList<>(table.values())) {
            DynamicObject copy = copy(stored, false, false);
            if (QFilter.matchesAll(copy, filters)) {
                result.add(copy);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entityOf(entity));
        if (table == null || pk == null) {
            return null;
        }
        DynamicObject stored = table.get(normalizeKey(pk));
        return stored == null ? null : copy(stored, false, false);
    }

    public static synchronized void delete(String entity, Object... pks) {
        Map<Object, DynamicObject> table = tables.get(entityOf(entity));
        if (table == null || pks == null) {
            return;
        }
        for (Object pk : pks) {
            table.remove(normalizeKey(pk));
        }
    }

    /** The whole store as it is now (TX restores it on rollback). */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : tables.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e
                : ((Map<String, Map<Object, DynamicObject>>) snapshot).entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        tables = copy;
    }

    /** A new record of an entity with the given field/value pairs (a reference field takes an id), saved. */
    public static DynamicObject seed(String entity, Object... keyValuePairs) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            obj.set(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        save(obj);
        return obj;
    }

    /** The entity whose records an id names (a form or list id names its entity). */
    private static String entityOf(String id) {
        return EntityMetadataCache.getDataEntityType(id).getName();
    }

    /**
     * A deep copy of a record: entry rows are copied, references are kept (as a Ref when the
     * copy goes into the store), localised texts and dates are copied.
     *
     * @param toStore   the copy is for the store: saved references become Refs
     * @param clearKeys the keys of the copy and its rows are cleared
     */
    public static DynamicObject copy(DynamicObject source, boolean toStore, boolean clearKeys) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String name = e.getKey();
            if (clearKeys && "id".equals(name)) {
                continue;
            }
            target.values().put(name, copyValue(target, name, e.getValue(), toStore, clearKeys));
        }
        return target;
    }

    private static Object copyValue(DynamicObject owner, String name, Object value, boolean toStore, boolean clearKeys) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                if (isEntry(owner, name)) {
                    copy.add(copy(row, toStore, clearKeys));
                } else {
                    copy.add(copy(row, toStore, false));
                }
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object pk = ref.values().get("id");
            if (toStore && !isEmptyKey(pk)) {
                return new Ref(ref.getDataEntityType().getName(), normalizeKey(pk));
            }
            return value;
        }
        if (value instanceof OrmLocaleValue) {
            return new OrmLocaleValue(((LocaleString) value).getLocaleValue());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
