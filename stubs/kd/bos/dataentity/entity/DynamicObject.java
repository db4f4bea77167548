/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/**
 * A record of an entity (or an entry row, or a query row): values by field name.
 * An unset field reads as its default; "a.b" reads through references and entry rows.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** Stand-in extra: the values set (or read) so far, by name; the stub store uses it. */
    public Map<String, Object> values() {
        return values;
    }

    /** Stand-in extra: the metadata of a field of this record's type, or null. */
    public FieldMeta fieldMeta(String name) {
        EntityMeta meta = type == null ? null : type.getMeta();
        return meta == null ? null : meta.getField(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Store.Ref) {
                value = ((Store.Ref) value).resolve();
                values.put(name, value);
            }
            return value;
        }
        FieldMeta field = fieldMeta(name);
        if (field != null) {
            Object value = field.emptyValue();
            if ("entry".equals(field.getType()) || "mulref".equals(field.getType())) {
                value = newCollection(field);
            }
            values.put(name, value);
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
        }
        // A name that is not set, not declared and not a dotted path reads as null here, where the
        // platform's DynamicObject rejects a property its type does not declare.
        return null;
    }

    private DynamicObjectCollection newCollection(FieldMeta field) {
        EntityMeta entry = field.getEntry();
        DynamicObjectType rowType = new DynamicObjectType(field.getName(), entry);
        return new DynamicObjectCollection(rowType);
    }

    /** Sets a value, converted to the field's type (an id in a reference field loads the record). */
    public void set(String name, Object value) {
        FieldMeta field = fieldMeta(name);
        Object converted = field == null ? value : field.convert(value);
        if (converted instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) converted;
            if (field != null && "entry".equals(field.getType())) {
                DynamicObjectCollection own = newCollection(field);
                own.addAll(rows);
                converted = own;
            }
        }
        values.put(name, converted);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public int getInt(String name) {
        BigDecimal number = number(get(name));
        return number == null ? 0 : number.intValue();
    }

    public long getLong(String name) {
        BigDecimal number = number(get(name));
        return number == null ? 0L : number.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal number = number(get(name));
        return number == null ? BigDecimal.ZERO : number;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // An undeclared name silently gets a new empty collection stored on the record, where the
        // platform would reject an entry its type lacks.
        if (value == null && fieldMeta(name) == null && name.indexOf('.') < 0) {
            // An undeclared entry is created on first use too.
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return number(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
