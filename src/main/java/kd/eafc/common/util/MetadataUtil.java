package kd.eafc.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Metadata look-ups.
 */
public final class MetadataUtil {

    /**
     * The entity type behind a form (a bill form or the bill form of a list).
     */
    public static MainEntityType getFormEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
