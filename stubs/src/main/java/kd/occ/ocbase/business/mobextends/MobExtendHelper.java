// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.mobextends;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.DataStore;

/**
 * Extension fields shared by a mobile form and its stored bill: fields whose key starts with "ext_"
 * and that both declare (header or entry), copied under the same key.
 */
public class MobExtendHelper {

    private static final String PREFIX = "ext_";

    public static Map<String, String> getExtColsMap(String mobEntityId, String ormEntityId) {
        Map<String, String> map = new LinkedHashMap<>();
        collect(DataStore.type(mobEntityId), DataStore.type(ormEntityId), map);
        return map;
    }

    private static void collect(DynamicObjectType mob, DynamicObjectType orm, Map<String, String> map) {
        for (DynamicObjectType.Prop p : mob.props().values()) {
            if (p.entryType != null) {
                collect(p.entryType, orm, map);
            } else if (p.name.startsWith(PREFIX) && orm.findProp(p.name) != null) {
                map.put(p.name, p.name);
            }
        }
    }

    /** Copies the bill's header extension values into the form. */
    public static void loadMobExtend(IDataModel model, String mobEntityId, DynamicObject order, String ormEntityId) {
        for (Map.Entry<String, String> col : getExtColsMap(mobEntityId, ormEntityId).entrySet()) {
            if (model.getDataEntity().containsProperty(col.getKey()) && order.containsProperty(col.getValue())) {
                model.setValue(col.getKey(), order.get(col.getValue()));
            }
        }
    }

    /** Copies the extension values of a form object (header or row) to the matching bill object. */
    public static void setMobExtToOrmExt(DynamicObject mobObj, DynamicObject ormObj, String mobEntityId, String ormEntityId) {
        for (Map.Entry<String, String> col : getExtColsMap(mobEntityId, ormEntityId).entrySet()) {
            if (mobObj.containsProperty(col.getKey()) && ormObj.containsProperty(col.getValue())) {
                ormObj.set(col.getValue(), mobObj.get(col.getKey()));
            }
        }
    }
}
