// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UnitConvertHelper {

    /**
     * qty in srcUnit converted to destUnit by the material's stored rates (bd_material: its base
     * unit, and unitentry rows where 1 unit = numerator/denominator base units), rounded to the
     * destination unit's precision; 0 when the units cannot be converted.
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId == destUnitId && srcUnitId != 0) {
            return qty;
        }
        DynamicObject material = DataStore.get("bd_material", materialId);
        BigDecimal src = rate(material, srcUnitId);
        BigDecimal dest = rate(material, destUnitId);
        if (src == null || dest == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject unit = DataStore.get("bd_measureunits", destUnitId);
        int precision = unit == null ? 10 : unit.getInt("precision");
        BigDecimal result = qty.multiply(src).divide(dest, precision, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /** How many base units one unit is; null when the material does not know the unit. */
    private static BigDecimal rate(DynamicObject material, long unitId) {
        if (material == null || unitId == 0) {
            return null;
        }
        if (material.getLong("baseunit_id") == unitId) {
            return BigDecimal.ONE;
        }
        for (DynamicObject row : material.getDynamicObjectCollection("unitentry")) {
            if (row.getLong("unit_id") == unitId && row.getBigDecimal("denominator").signum() != 0) {
                return row.getBigDecimal("numerator").divide(row.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
            }
        }
        return null;
    }
}
