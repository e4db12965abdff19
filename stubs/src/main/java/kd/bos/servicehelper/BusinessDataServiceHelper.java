// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads copies of stored objects; references are read from the store when asked for. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    /**
     * selectFields is ignored and every field is loaded, while the platform loads only the listed
     * fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /** orderBy: "field [asc|desc], ..." */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> objs = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            objs.add(obj.copy());
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.trim().split(",")) {
                String[] words = part.trim().split("\\s+");
                // Sorts by string form, so 10 comes before 9; the platform sorts numbers by value.
                Comparator<DynamicObject> c = Comparator.comparing(o -> String.valueOf(
                        QFilter.values(o, words[0], null, null).get(0)));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            objs.sort(order);
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    /** References load from the store when read, so there is nothing to fill in. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
    }
}
