// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.DataStore;

/**
 * A data object of a DynamicObjectType. Unset values answer their type's default; a reference
 * keeps the pk of its target and loads the target from the store when read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();
    private DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicObjectType.Prop p : type.props().values()) {
            values.put(p.name, defaultOf(p));
        }
    }

    private Object defaultOf(DynamicObjectType.Prop p) {
        switch (p.kind) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": case "ref": return 0L;
            case "boolean": return Boolean.FALSE;
            case "entry": return new DynamicObjectCollection(p.entryType, this);
            case "mulref": return new MulBasedataDynamicObjectCollection(p, this);
            default: return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProp(name) != null;
    }

    public DynamicObject getParent() {
        return owner == null ? null : owner.getParent();
    }

    void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicObjectType.Prop p = type.getProp(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                DynamicObjectType.Prop r = type.getProp(name.substring(0, name.length() - 3));
                if (r != null && "ref".equals(r.kind)) {
                    return values.get(r.name);
                }
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            // A name the type does not define is read from, and in set written to, the plain
            // values map, so an unknown field answers null here; the platform's DynamicObject
            // throws instead when asked for a property its type lacks.
            return values.get(name);
        }
        if ("ref".equals(p.kind)) {
            long pk = (Long) values.get(name);
            DynamicObject ref = refs.get(name);
            if (ref == null && pk != 0) {
                ref = DataStore.load(p.target, pk);
                if (ref != null) {
                    refs.put(name, ref);
                }
            }
            return ref;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicObjectType.Prop p = type.getProp(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                DynamicObjectType.Prop r = type.getProp(name.substring(0, name.length() - 3));
                if (r != null && "ref".equals(r.kind)) {
                    refs.remove(r.name);
                    values.put(r.name, toLong(value));
                    return;
                }
            }
            values.put(name, value);
            return;
        }
        switch (p.kind) {
            case "ref":
                refs.remove(name);
                if (value instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) value;
                    values.put(name, toLong(d.getPkValue()));
                    refs.put(name, d);
                } else {
                    long pk = toLong(value);
                    if (pk != 0 && DataStore.get(p.target, pk) == null) {
                        pk = 0;
                    }
                    values.put(name, pk);
                }
                break;
            case "mulref":
                MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(p, this);
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        c.addNew().set("fbasedataid", o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                                ? ((DynamicObject) o).get("fbasedataid") : o);
                    }
                }
                values.put(name, c);
                break;
            case "entry":
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
                rows.clear();
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        rows.add((DynamicObject) o);
                    }
                }
                break;
            default:
                values.put(name, convert(p.kind, value));
        }
    }

    /** Writes a reference's pk as it is, without checking the store (used while loading data). */
    public void setRaw(String name, Object value) {
        DynamicObjectType.Prop p = type.getProp(name);
        if (p != null && "ref".equals(p.kind)) {
            refs.remove(name);
            values.put(name, toLong(value));
        } else {
            set(name, value);
        }
    }

    public static Object convert(String kind, Object v) {
        switch (kind) {
            case "text":
                if (v == null) return "";
                if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
                if (v instanceof Map || v instanceof Collection) return JSON.toJSONString(v);
                return v.toString();
            case "decimal":
                return toDecimal(v);
            case "integer":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "boolean":
                return toBool(v);
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    public static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Number) return new BigDecimal(v.toString());
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                if (s.length() == f.length()) return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** A deep copy: entries are copied, references keep their pk and load again when read. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = (DynamicObjectCollection) c.values.get(e.getKey());
                if (target == null) {
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    target.add(row.copy());
                }
            } else {
                c.values.put(e.getKey(), v);
            }
        }
        for (Map.Entry<String, DynamicObject> e : refs.entrySet()) {
            if (toLong(e.getValue().getPkValue()) == 0) {
                c.refs.put(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    /** The values as written, references by pk and entries as lists (for printing). */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                java.util.List<Object> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(v instanceof MulBasedataDynamicObjectCollection ? row.getLong("fbasedataid") : row.toMap());
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            m.put(e.getKey(), v);
        }
        return m;
    }

    @Override
    public String toString() {
        return type.getName() + JSON.toJSONString(toMap());
    }
}
