// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Flat query rows keyed by the select strings as written ("path alias" gives the key alias). */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType header = DataStore.type(entity);
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String column : selectFields.split(",")) {
            String[] parts = column.trim().split("\\s+");
            String path = parts[0];
            String key = parts.length > 1 ? parts[parts.length - 1] : path;
            columns.add(new String[] { path, key });
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            DynamicObjectType.Prop p = header.getProp(head);
            if (p != null && "entry".equals(p.kind)) {
                entry = head;
            }
            if (!"id".equals(key)) {
                rowType.addProp(key, kindOf(header, path));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            List<DynamicObject> contexts = new ArrayList<>();
            if (entry == null) {
                contexts.add(null);
            } else {
                for (DynamicObject r : obj.getDynamicObjectCollection(entry)) {
                    if (QFilter.testAll(filters, obj, entry, r)) {
                        contexts.add(r);
                    }
                }
            }
            for (DynamicObject r : contexts) {
                DynamicObject out = new DynamicObject(rowType);
                for (String[] c : columns) {
                    List<Object> values = QFilter.values(obj, c[0], entry, r);
                    out.set(c[1], values.isEmpty() ? null : values.get(0));
                }
                rows.add(out);
            }
        }
        return rows;
    }

    private static String kindOf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            DynamicObjectType.Prop p = type.getProp(segs[i]);
            if (p == null) {
                return "id".equals(segs[i]) ? "long" : "text";
            }
            boolean last = i == segs.length - 1;
            if ("entry".equals(p.kind)) {
                type = p.entryType;
            } else if ("ref".equals(p.kind) || "mulref".equals(p.kind)) {
                if (last || "id".equals(segs[i + 1])) {
                    return "long";
                }
                type = DataStore.type(p.target);
            } else {
                return p.kind;
            }
        }
        return "long";
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * orderBy is ignored and the pks come in store order; the platform sorts them by orderBy.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }
}
