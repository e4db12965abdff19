// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

public class StringUtils {

    public static boolean isEmpty(Object obj) {
        return !isNotNull(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return isNotNull(obj);
    }

    /** Non-null and non-empty (text not blank, collections and maps not empty). */
    public static boolean isNotNull(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CharSequence) {
            return !obj.toString().isBlank();
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        return true;
    }

    /** Joins the parts; a null part is written "null". */
    public static String join(String separator, Object[] parts) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(parts[i]);
        }
        return s.toString();
    }
}
