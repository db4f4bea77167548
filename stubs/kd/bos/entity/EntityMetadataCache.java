/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.meta.EntityMeta;

/**
 * Entity types by id, built from the metadata files.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of an entity (a form or list id gives the type of the entity it names). */
    public static MainEntityType getDataEntityType(String id) {
        return TYPES.computeIfAbsent(id, key -> {
            EntityMeta meta = EntityMeta.get(key);
            return new MainEntityType(meta != null ? meta.getId() : key, meta);
        });
    }
}
