// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Bill numbers from a per-entity sequence kept in ocbase_coderule (number = entity, prefix, serial); the save takes the number. */
public class CodeRuleUtil {

    /** Previews the entity's next number; nothing is used up. */
    public static synchronized String readCodeRule(String entity) {
        DynamicObject rule = null;
        for (DynamicObject row : DataStore.find("ocbase_coderule", new QFilter("number", "=", entity).toArray())) {
            rule = row;
        }
        if (rule == null) {
            rule = new DynamicObject(DataStore.type("ocbase_coderule"));
            rule.set("number", entity);
            rule.set("prefix", entity.toUpperCase() + "-");
            DataStore.put(rule);
            rule = DataStore.get("ocbase_coderule", rule.getLong("id"));
        }
        return rule.getString("prefix") + String.format("%06d", rule.getInt("serial") + 1);
    }
}
