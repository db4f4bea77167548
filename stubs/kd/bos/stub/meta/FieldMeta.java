/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.meta;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

/**
 * One field of an entity: its type and what the type needs.
 */
public class FieldMeta {
    private final String name;
    private final String type;
    private String refEntity;
    private final Map<String, String> items = new LinkedHashMap<>();
    private Object defaultValue;
    private EntityMeta entry;

    FieldMeta(String name, String type, String refEntity) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
    }

    static FieldMeta of(String name, Object spec) {
        if (!(spec instanceof JSONObject)) {
            return new FieldMeta(name, String.valueOf(spec), null);
        }
        JSONObject json = (JSONObject) spec;
        FieldMeta field = new FieldMeta(name, json.getString("type"), json.getString("entity"));
        JSONObject items = json.getJSONObject("items");
        if (items != null) {
            for (Map.Entry<String, Object> e : items.entrySet()) {
                field.items.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        field.defaultValue = json.get("default");
        if ("entry".equals(field.type)) {
            field.entry = new EntityMeta(name, json.getJSONObject("fields"), true);
        }
        return field;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public EntityMeta getEntry() {
        return entry;
    }

    /** The value an unset field reads as (a new collection for entries, see DynamicObject). */
    public Object emptyValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (type == null ? "" : type) {
            case "text":
            case "combo":
                return "";
            case "localetext":
                return new OrmLocaleValue();
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value to the Java type of this field. */
    public Object convert(Object value) {
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
            case "text":
            case "combo":
                if (value instanceof OrmLocaleValue) {
                    return ((OrmLocaleValue) value).getLocaleValue();
                }
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                return String.valueOf(value);
            case "localetext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                if (value instanceof LocaleString) {
                    return new OrmLocaleValue(((LocaleString) value).getLocaleValue());
                }
                return new OrmLocaleValue(String.valueOf(value));
            case "integer":
                return number(value) == null ? null : number(value).intValue();
            case "long":
                return number(value) == null ? null : number(value).longValue();
            case "decimal":
                return number(value);
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String s = String.valueOf(value).trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            case "date":
                return date(value);
            case "ref":
                return reference(value);
            case "entry":
            case "mulref":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                if (value instanceof Collection) {
                    DynamicObjectCollection rows = new DynamicObjectCollection();
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                    return rows;
                }
                return value;
            default:
                return value;
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return number(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof OrmLocaleValue) {
            value = ((OrmLocaleValue) value).getLocaleValue();
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** An id puts the referenced record (or one carrying that id) in the field; 0 or blank clears it. */
    private Object reference(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        Object pk = value;
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                pk = Long.parseLong(s);
            } catch (NumberFormatException e) {
                pk = s;
            }
        } else if (value instanceof Number) {
            pk = ((Number) value).longValue();
        }
        if (pk instanceof Long && (Long) pk == 0L) {
            return null;
        }
        DynamicObject found = refEntity == null ? null : Store.get(refEntity, pk);
        if (found != null) {
            return found;
        }
        DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity == null ? "" : refEntity));
        bare.set("id", pk);
        return bare;
    }
}
