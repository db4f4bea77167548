package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Field lists built from an entity's metadata, and links to forms.
 */
public final class EafcUtil {

    /**
     * The select list of every field of the entity, e.g. "id,billno,entryentity,entryentity.id,
     * entryentity.fpy_box". The keys choose the parts: the entity's own name for its header
     * fields, an entry key for that entry's fields; no keys means the header and every entry.
     */
    public static String getAllFieldSql(String entityName, String... keys) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<String> wanted = keys == null ? new ArrayList<>() : Arrays.asList(keys);
        boolean all = wanted.isEmpty();
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            boolean isEntry = property instanceof EntryProp;
            if (!isEntry && (all || wanted.contains(entityName))) {
                names.add(property.getName());
            } else if (isEntry && (all || wanted.contains(property.getName()))) {
                addEntryFields(names, property.getName(), ((EntryProp) property).getItemType());
            }
        }
        return String.join(",", names);
    }

    /**
     * Adds every field of the bill (header, entries and their fields) to the fields the
     * operation loads.
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType billEntityType) {
        List<String> fieldKeys = e.getFieldKeys();
        for (IDataEntityProperty property : billEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                addEntryFields(fieldKeys, property.getName(), ((EntryProp) property).getItemType());
            } else {
                fieldKeys.add(property.getName());
            }
        }
    }

    /**
     * The link that opens a bill of a form, e.g.
     * "https://host/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId=1"; with no base URL the
     * link starts with the server's address as the request context gives it.
     */
    public static String getGuestUrl(String baseUrl, String formId, String pkId) {
        String base = baseUrl == null ? RequestContext.get().getServerUrl() : baseUrl;
        return base + "/index.html?formId=" + formId + "&pkId=" + pkId;
    }

    private static void addEntryFields(List<String> names, String entryKey, DynamicObjectType rowType) {
        names.add(entryKey);
        for (IDataEntityProperty property : rowType.getProperties()) {
            names.add(entryKey + "." + property.getName());
        }
    }
}
