// Stand-in of the form platform (host), written for this project.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;

/** Reads form and entity metadata from classpath files metadata/ID.json. */
public class EntityMetadataCache {

    private static final Map<String, JSONObject> META = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized JSONObject getMeta(String id) {
        if (!META.containsKey(id)) {
            JSONObject json = null;
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            META.put(id, json);
        }
        return META.get(id);
    }

    /** The entity type of ID, or null when no metadata exists. */
    public static synchronized MainEntityType getDataEntityType(String id) {
        if (!TYPES.containsKey(id)) {
            JSONObject meta = getMeta(id);
            MainEntityType type = null;
            if (meta != null) {
                type = new MainEntityType(id);
                TYPES.put(id, type);
                build(type, meta);
            }
            TYPES.put(id, type);
        }
        return TYPES.get(id);
    }

    private static void build(DynamicObjectType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProp(key, fields.getString(key));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                build(type.addEntry(key), entries.getJSONObject(key));
            }
        }
    }
}
