// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A plain promotion engine: the stored rules of ocbase_promotionrule (item, minqty, discountamount,
 * presentitem, presentqty, selectpresent) matched against the rows of a saved sale order.
 */
public class PromotionServiceHelper {

    public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long orderId, DynamicObjectType promotionEntryType) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObject order = DataStore.load("ocbsoc_saleorder", orderId);
        if (order == null) {
            return result;
        }
        int seq = 1;
        for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
            if (row.getBoolean("ispresent") || row.getBoolean("ispromotion") || row.getLong("combineparentid") != 0) {
                continue;
            }
            for (DynamicObject rule : DataStore.find("ocbase_promotionrule", new QFilter("item", "=", row.getLong("itemid_id")).toArray())) {
                if (row.getBigDecimal("approveqty").compareTo(rule.getBigDecimal("minqty")) < 0) {
                    continue;
                }
                DynamicObject entry = new DynamicObject(promotionEntryType);
                entry.set("id", DB.genGlobalLongId());
                entry.set("promotionpolicyid", rule.getPkValue());
                entry.set("resultseq", seq++);
                entry.set("orderentryid", row.getPkValue());
                entry.set("achieveqty", row.getBigDecimal("approveqty"));
                entry.set("achieveamount", row.getBigDecimal("taxamount"));
                if (rule.getDynamicObject("presentitem") != null) {
                    DynamicObject present = rule.getDynamicObject("presentitem");
                    entry.set("promotionispresent", true);
                    entry.set("selectpresent", rule.getBoolean("selectpresent"));
                    entry.set("itemid_p", present.getPkValue());
                    entry.set("materialid_p", present.get("material_id"));
                    entry.set("unitid_p", present.get("orderunit_id"));
                    entry.set("presentqty", rule.getBigDecimal("presentqty"));
                    entry.set("presentprice", BigDecimal.ZERO);
                    entry.set("processstatus", rule.getBoolean("selectpresent") ? "0" : "1");
                } else {
                    entry.set("itemid_p", row.get("itemid_id"));
                    entry.set("planedeductamount", rule.getBigDecimal("discountamount"));
                    entry.set("processstatus", "1");
                }
                result.add(entry);
            }
        }
        return result;
    }
}
