/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

/**
 * The fields of an entity (or of an entry), read from its metadata file.
 */
public class EntityMeta {
    private static final Map<String, EntityMeta> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();

    EntityMeta(String id, JSONObject fieldsJson, boolean entry) {
        this.id = id;
        fields.put("id", new FieldMeta("id", "long", null));
        if (entry) {
            fields.put("seq", new FieldMeta("seq", "integer", null));
        }
        if (fieldsJson != null) {
            for (Map.Entry<String, Object> e : fieldsJson.entrySet()) {
                if (!fields.containsKey(e.getKey())) {
                    fields.put(e.getKey(), FieldMeta.of(e.getKey(), e.getValue()));
                }
            }
        }
    }

    /** The entity of an id (following "entity" of a form or list), or null when there is no file. */
    public static EntityMeta get(String id) {
        if (id == null) {
            return null;
        }
        EntityMeta meta = CACHE.get(id);
        if (meta != null) {
            return meta;
        }
        JSONObject raw = Metadata.raw(id);
        if (raw == null) {
            return null;
        }
        String entity = raw.getString("entity");
        if (entity != null && !entity.isEmpty() && !entity.equals(id)) {
            EntityMeta target = get(entity);
            if (target != null) {
                return target;
            }
        }
        meta = new EntityMeta(id, raw.getJSONObject("fields"), false);
        CACHE.put(id, meta);
        return meta;
    }

    public String getId() {
        return id;
    }

    /** Declared order, implicit "id" first (and "seq" for entry rows). */
    public Map<String, FieldMeta> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public FieldMeta getField(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }
}
