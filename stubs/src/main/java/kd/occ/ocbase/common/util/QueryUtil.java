// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QueryUtil {

    /** The units of the material: the base unit and its unitentry units of the conversion type. */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convType) {
        List<Long> units = new ArrayList<>();
        if (baseUnitId != 0) {
            units.add(baseUnitId);
        }
        DynamicObject material = DataStore.get("bd_material", materialId);
        if (material != null) {
            for (DynamicObject row : material.getDynamicObjectCollection("unitentry")) {
                if (convType.equals(row.getString("convtype")) && !units.contains(row.getLong("unit_id"))) {
                    units.add(row.getLong("unit_id"));
                }
            }
        }
        return units;
    }
}
