// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Bill-type parameters: one row per bill type (field billtype) in the parameter entity of the bill. */
public class BillTypeParameterHelper {

    /** The parameter row of the bill type in <billFormId>_btparam; null when there is none. */
    public static DynamicObject getBillTypeParameterByConstants(String billFormId, long billTypeId) {
        return parameter(billFormId + "_btparam", billTypeId);
    }

    /** One value of the bill type's parameters in paramFormId; null when the bill type has none. */
    public static Object getBillTypeParameterValue(String billFormId, String paramFormId, long billTypeId, String key) {
        DynamicObject param = parameter(paramFormId, billTypeId);
        return param == null ? null : param.get(key);
    }

    private static DynamicObject parameter(String paramFormId, long billTypeId) {
        if (billTypeId == 0) {
            return null;
        }
        List<DynamicObject> rows = DataStore.find(paramFormId, new QFilter("billtype", "=", billTypeId).toArray());
        return rows.isEmpty() ? null : rows.get(0).copy();
    }
}
