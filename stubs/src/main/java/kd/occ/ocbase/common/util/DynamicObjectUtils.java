// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Null-safe reads of data objects: a missing object or property gives 0, "", false or ZERO. */
public class DynamicObjectUtils {

    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.toLong(obj.getPkValue());
    }

    /** The pk of the reference refKey: its object's pk, else the value of refKey_id, else 0. */
    public static long getPkValue(DynamicObject obj, String refKey) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(refKey);
        if (value instanceof DynamicObject) {
            return getPkValue((DynamicObject) value);
        }
        Object id = obj.get(refKey + "_id");
        return id == null ? 0L : DynamicObject.toLong(id);
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String refKey) {
        return getPkValue(obj, refKey);
    }

    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long id) {
        if (obj != null) {
            obj.set(key + "_id", id);
        }
    }

    public static String getString(DynamicObject obj, String key) {
        Object value = obj == null ? null : obj.get(key);
        return value == null ? "" : obj.getString(key);
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && DynamicObject.toBool(obj.get(key));
    }

    public static long getLong(DynamicObject obj, String key) {
        return obj == null ? 0L : DynamicObject.toLong(obj.get(key));
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        return obj == null ? BigDecimal.ZERO : DynamicObject.toDecimal(obj.get(key));
    }
}
