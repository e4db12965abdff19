// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The app system parameters: rows {number, value} of ocbase_sysparam; false or "" when absent. */
public class SysParamsUtil {

    public static String getParam(String number) {
        for (DynamicObject row : DataStore.find("ocbase_sysparam", new QFilter("number", "=", number).toArray())) {
            return row.getString("value");
        }
        return "";
    }

    private static boolean isOn(String number) {
        String value = getParam(number);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static boolean isEnableMall() {
        return isOn("enablemall");
    }

    /** Multi-unit ordering: "A" by the org's unit (default), "B" by the channel's. */
    public static String getMultiUnitOrder() {
        String value = getParam("multiunitorder");
        return value.isEmpty() ? "A" : value;
    }

    public static boolean getIsAuxUnitOrder() {
        return isOn("isauxunitorder");
    }

    public static boolean isEnableBalModel() {
        return isOn("isenablebalmodel");
    }

    public static boolean isUseRebateAmount() {
        return isOn("isuserebateamount");
    }

    /** Pre-submit of a bill entity: parameter "enablepresubmit_" + entity. */
    public static boolean isEnablePreSubmit(String entity) {
        return isOn("enablepresubmit_" + entity);
    }

    public static boolean isMerGetPrice() {
        return isOn("ismergetprice");
    }

    public static boolean isOrderQuantityStrongControl() {
        return isOn("isorderqtystrongcontrol");
    }
}
