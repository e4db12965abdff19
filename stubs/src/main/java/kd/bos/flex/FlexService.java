// Stand-in of the form platform (host), written for this project.
package kd.bos.flex;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.DataStore;

public class FlexService {

    /** Stores the combination of values and returns its id; the same values give the same id. */
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        Map<String, Object> values = data.getFlexData().toMap();
        values.remove("id");
        for (DynamicObject stored : DataStore.all(type.getName())) {
            Map<String, Object> other = stored.toMap();
            other.remove("id");
            if (other.equals(values)) {
                return DynamicObject.toLong(stored.getPkValue());
            }
        }
        DynamicObject copy = data.getFlexData().copy();
        copy.set("id", 0L);
        DataStore.put(copy);
        return DynamicObject.toLong(copy.getPkValue());
    }
}
