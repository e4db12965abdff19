// Stand-in of the form platform (host), written for this project.
package kd.bos.orm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** The in-memory store: entity -> pk -> object, filled from a JSON data file and by operations. */
public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Set<Long> LOADED_IDS = new HashSet<>();

    public static synchronized void clear() {
        DATA.clear();
        LOADED_IDS.clear();
    }

    /** A new id, skipping the ids the data file gave. */
    public static synchronized long nextId() {
        long id = IDS.incrementAndGet();
        while (LOADED_IDS.contains(id)) {
            id = IDS.incrementAndGet();
        }
        return id;
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    public static void loadFile(String file) throws IOException {
        loadJson(JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8)));
    }

    /** Loads {"entity": [ {field: value, entry: [ {...} ]} ]}; references are given by pk. */
    public static synchronized void loadJson(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                put(fromJson(type(entity), (JSONObject) row));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicObjectType.Prop p = type.getProp(key);
            if (p != null && "entry".equals(p.kind)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) json.get(key)) {
                    rows.add(fromJson(p.entryType, (JSONObject) r));
                }
            } else if (p != null && "mulref".equals(p.kind)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object pk : (JSONArray) json.get(key)) {
                    rows.addNew().setRaw("fbasedataid", pk);
                }
            } else {
                obj.setRaw(key, json.get(key));
            }
        }
        LOADED_IDS.add(DynamicObject.toLong(obj.getPkValue()));
        return obj;
    }

    /** Gives the object and its rows ids where they have none, then stores a copy of it. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(DynamicObject.toLong(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0) {
            obj.set("id", nextId());
        }
        for (DynamicObjectType.Prop p : obj.getDynamicObjectType().props().values()) {
            if ("entry".equals(p.kind)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.name)) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void remove(String entity, long pk) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        if (rows != null) {
            rows.remove(pk);
        }
    }

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject get(String entity, long pk) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        return rows == null ? null : rows.get(pk);
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject obj = get(entity, DynamicObject.toLong(pk));
        return obj == null ? null : obj.copy();
    }

    /** The stored objects matching every filter, in store order (not copies). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Long, DynamicObject> rows = DATA.get(entity);
        if (rows == null) {
            return out;
        }
        for (DynamicObject obj : rows.values()) {
            if (QFilter.testAll(filters, obj, null, null)) {
                out.add(obj);
            }
        }
        return out;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }
}
