// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class CommonUtils {

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /** Options for a page that already holds the bill's data lock. */
    public static OperateOption getMutexOperateOption() {
        OperateOption option = getOperateOption();
        option.setVariableValue("mutexchecked", String.valueOf(true));
        return option;
    }

    /** True when the user agent is WeChat's in-app browser. */
    public static boolean isFromWeixin(String userAgent) {
        return userAgent != null && userAgent.toLowerCase().contains("micromessenger");
    }

    /** Null, blank text, an empty collection, map or array. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(obj) == 0;
        }
        return false;
    }

    public static String convertObjectToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static long stringToLong(Object obj) {
        if (isNull(obj)) {
            return 0L;
        }
        return obj instanceof Number ? ((Number) obj).longValue() : Long.parseLong(obj.toString().trim());
    }
}
