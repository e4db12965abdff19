// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BigDecimalUtil {

    public static BigDecimal getNullToZero(DynamicObject obj, String key) {
        return obj == null ? BigDecimal.ZERO : toBigDecimal(obj.get(key));
    }

    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** Null or blank gives ZERO; numbers and numeric text are converted. */
    public static BigDecimal toBigDecimal(Object value) {
        return DynamicObject.toDecimal(value);
    }
}
