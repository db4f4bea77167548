/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.meta.FieldMeta;

/**
 * A filter condition: property, compare operator, value; further conditions joined with and/or
 * (left to right, each joining what came before). The stand-in evaluates it on records.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Joins a condition with AND; this filter changes and is returned. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a condition with OR; this filter changes and is returned. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in extra: true when the record meets every filter given (null filters are skipped). */
    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stand-in extra: evaluates this filter (with its and/or conditions) on a record. */
    public boolean matches(DynamicObject obj) {
        boolean result = matchesSelf(obj);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.matches(obj) : result || other.matches(obj);
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject obj) {
        if (property == null || cp == null) {
            return true;
        }
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> fieldValues = values(obj, property);
        for (Object fieldValue : fieldValues) {
            if (test(op, fieldValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(String op, Object fieldValue) {
        switch (op) {
            case "=":
            case "==":
                return same(fieldValue, value);
            case "!=":
            case "<>":
                return !same(fieldValue, value);
            case ">":
                return compare(fieldValue, value) > 0;
            case ">=":
                return compare(fieldValue, value) >= 0 && fieldValue != null;
            case "<":
                return compare(fieldValue, value) < 0 && fieldValue != null;
            case "<=":
                return compare(fieldValue, value) <= 0 && fieldValue != null;
            case "in":
                return inValues(fieldValue);
            case "not in":
                return fieldValue != null && !inValues(fieldValue);
            case "is null":
                return fieldValue == null;
            case "is not null":
                return fieldValue != null;
            case "like":
                return fieldValue != null && like(String.valueOf(plain(fieldValue)), String.valueOf(plain(value)));
            case "not like":
                return fieldValue != null && !like(String.valueOf(plain(fieldValue)), String.valueOf(plain(value)));
            default:
                throw new UnsupportedOperationException("QFilter operator not in the stand-in: " + cp);
        }
    }

    private boolean inValues(Object fieldValue) {
        for (Object candidate : asList(value)) {
            if (same(fieldValue, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    /**
     * The values a (dotted) property has on a record: through references, and through every row of
     * an entry. A reference reads as its key (0 when unset, as the database keeps it).
     */
    private static List<Object> values(DynamicObject obj, String path) {
        List<Object> result = new ArrayList<>();
        collect(obj, path, result);
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        if (obj == null) {
            return;
        }
        if (obj.values().containsKey(path) || obj.fieldMeta(path) != null || path.indexOf('.') < 0) {
            Object v = obj.get(path);
            FieldMeta field = obj.fieldMeta(path);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v == null && field != null && "ref".equals(field.getType())) {
                v = 0L;
            }
            out.add(v);
            return;
        }
        int dot = path.indexOf('.');
        Object head = obj.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            collect((DynamicObject) head, rest, out);
        } else if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, rest, out);
            }
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Equal by value: numbers whatever their boxed type, a number and its text, dates by time. */
    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        // Text equality here is exact and case-sensitive. A database compares with = by the
        // column's collation, which may ignore case.
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        // Text is compared here by Java's code-unit order, so "B" sorts before "a". A database
        // query orders text by its column collation, so <, <=, > and >= on mixed-case or non-ASCII
        // text can give other results here than on the platform.
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // This match is case-sensitive and must cover the whole text. In a database LIKE,
        // case-sensitivity follows the collation, so a pattern that differs only in case may match
        // there but not here.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
