/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.meta.FieldMeta;

/**
 * Queries that return plain rows: one value per named field, under the name as written
 * ("eafc_org.id" stays the key "eafc_org.id"; "x as y" gives "y"). A reference reads as its key
 * (0 when unset), a localised text as its text. Naming a field of an entry gives one row per
 * entry row.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields == null ? new String[0] : selectFields.split(",")) {
            String field = part.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] nameAndKey = field.split("(?i)\\s+as\\s+");
            fields.add(new String[]{nameAndKey[0].trim(), nameAndKey.length > 1 ? nameAndKey[1].trim() : field});
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : Store.query(entityName, filters)) {
            String entry = entryOf(record, fields);
            if (entry == null) {
                rows.add(row(rowType, record, null, null, fields));
                continue;
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                rows.add(row(rowType, record, entry, null, fields));
            }
            for (DynamicObject entryRow : entryRows) {
                rows.add(row(rowType, record, entry, entryRow, fields));
            }
        }
        sort(rows, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).length > 0;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    /** The first entry field named, if any field goes through an entry. */
    private static String entryOf(DynamicObject record, List<String[]> fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0) {
                String head = field[0].substring(0, dot);
                FieldMeta meta = record.fieldMeta(head);
                if (meta != null && "entry".equals(meta.getType())) {
                    return head;
                }
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject record, String entry,
            DynamicObject entryRow, List<String[]> fields) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] field : fields) {
            String name = field[0];
            Object value;
            if (entry != null && name.startsWith(entry + ".")) {
                value = entryRow == null ? null : read(entryRow, name.substring(entry.length() + 1));
            } else {
                value = read(record, name);
            }
            row.values().put(field[1], value);
        }
        return row;
    }

    private static Object read(DynamicObject obj, String path) {
        Object value = obj.get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value == null) {
            FieldMeta meta = obj.fieldMeta(path);
            if (meta != null && "ref".equals(meta.getType())) {
                return 0L;
            }
        }
        return value;
    }

    /** Sorts rows by "a, b desc" (on the row keys). */
    private static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(key), b.get(key));
            if (desc) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort first in ascending order here and last in descending order. Databases
            // place nulls by their own rule: Oracle puts them last when ascending, and SQL Server
            // puts them first.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Text sorts by Java's code-unit order, so uppercase comes before lowercase. A database
        // ORDER BY follows the collation, which can order mixed-case or non-ASCII values
        // differently.
        return a.toString().compareTo(b.toString());
    }
}
