// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.b2b.Auxpty;

/** Auxiliary-property combinations are rows of bd_auxproperty, one text field per dimension. */
public class AuxptyHelper {

    /** The combination's non-empty dimension values joined by ";" (empty when it is not stored). */
    public static Auxpty getAuxptyName(long auxptyId) {
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "bd_auxproperty");
        List<String> values = new ArrayList<>();
        if (auxpty != null) {
            for (DynamicObjectType.Prop p : auxpty.getDynamicObjectType().props().values()) {
                if ("text".equals(p.kind) && !auxpty.getString(p.name).isEmpty()) {
                    values.add(auxpty.getString(p.name));
                }
            }
        }
        return new Auxpty(String.join(";", values));
    }
}
