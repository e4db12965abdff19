// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Customer parameters of a sale org: rows {saleorg, number, value} of ocbase_orgparam; "" when absent. */
public class CustomerParamsUtil {

    static String getParam(Object saleOrgId, String number) {
        QFilter filter = new QFilter("saleorg", "=", DynamicObject.toLong(saleOrgId));
        filter.and("number", "=", number);
        for (DynamicObject row : DataStore.find("ocbase_orgparam", filter.toArray())) {
            return row.getString("value");
        }
        return "";
    }

    public static String getRecUseType(Object saleOrgId) {
        return getParam(saleOrgId, "recusetype");
    }

    public static boolean isKneadPrice(Object saleOrgId) {
        return "1".equals(getParam(saleOrgId, "iskneadprice"));
    }
}
