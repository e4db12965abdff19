// Stand-in of the form platform (host), written for this project.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;

/**
 * A filter: property, operator, value, and the filters joined to it by and/or, evaluated left to
 * right. and/or change this filter and return it.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** prop in the pks of the entity named by joinEntityDotPk ("entity.id") matching filter. */
    public static QFilter join(String prop, String joinEntityDotPk, QFilter filter) {
        String entity = joinEntityDotPk.substring(0, joinEntityDotPk.indexOf('.'));
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entity, new QFilter[] { filter })) {
            pks.add(obj.getPkValue());
        }
        return new QFilter(prop, "in", pks);
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null, null);
    }

    /** Evaluates on obj; paths under entry are read on row when a row is given. */
    public boolean test(DynamicObject obj, String entry, DynamicObject row) {
        boolean result = testSelf(obj, entry, row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, entry, row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    protected boolean testSelf(DynamicObject obj, String entry, DynamicObject row) {
        List<Object> actuals = values(obj, property, entry, row);
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) {
            return actuals.stream().noneMatch(a -> compare(a, "!=".equals(cp) || "<>".equals(cp) ? "=" : "in", value));
        }
        return actuals.stream().anyMatch(a -> compare(a, cp, value));
    }

    /** The values a path reaches from obj: one per entry row crossed, references by pk at the end. */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
        if (row != null && (path.equals(entry) || path.startsWith(entry + "."))) {
            return path.equals(entry) ? List.of(row.getPkValue()) : walk(row, path.substring(entry.length() + 1));
        }
        String name = obj.getDynamicObjectType().getName();
        if (path.startsWith(name + ".") && !obj.containsProperty(name)) {
            path = path.substring(name.length() + 1);
        }
        return walk(obj, path);
    }

    private static List<Object> walk(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicObjectType.Prop p = obj.getDynamicObjectType().getProp(head);
        List<Object> out = new ArrayList<>();
        if (p == null) {
            out.add(rest == null ? obj.get(head) : null);
        } else if ("entry".equals(p.kind) || "mulref".equals(p.kind)) {
            for (DynamicObject r : (DynamicObjectCollection) obj.get(head)) {
                if ("mulref".equals(p.kind)) {
                    out.addAll(rest == null ? List.of(r.getLong("fbasedataid")) : walkRef(r, "fbasedataid", rest));
                } else {
                    out.addAll(rest == null ? List.of(r.getPkValue()) : walk(r, rest));
                }
            }
        } else if ("ref".equals(p.kind)) {
            out.addAll(rest == null ? List.of(obj.getLong(head + "_id")) : walkRef(obj, head, rest));
        } else {
            out.add(rest == null ? obj.get(head) : null);
        }
        return out;
    }

    private static List<Object> walkRef(DynamicObject obj, String head, String rest) {
        if ("id".equals(rest)) {
            return List.of(obj.getLong(head + "_id"));
        }
        DynamicObject target = obj.getDynamicObject(head);
        return target == null ? Collections.singletonList(null) : walk(target, rest);
    }

    public static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return eq(actual, expected);
            case "in":
                return items(expected).stream().anyMatch(e -> eq(actual, e));
            case "like":
                // Only % is a wildcard here, and matching is case-sensitive. The platform runs
                // this as SQL LIKE, where _ also matches any single character.
                String regex = Arrays.stream(String.valueOf(expected).split("%", -1))
                        .map(java.util.regex.Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
                return actual != null && String.valueOf(actual).matches("(?s)" + regex);
            case ">": case ">=": case "<": case "<=":
                if (actual == null || expected == null) {
                    return false;
                }
                int c = order(actual, expected);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().toList();
        }
        return Collections.singletonList(v);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBool(a) == DynamicObject.toBool(b);
        }
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a == null ? "" : a.toString(), b == null ? "" : b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.toString();
    }
}
