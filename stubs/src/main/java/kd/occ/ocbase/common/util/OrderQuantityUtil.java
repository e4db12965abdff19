// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The order-quantity rule of an item: rows of ocbase_orderqtyrule (saleorg, orderchannel, item, unit,
 * minqty = minimum order quantity, qty = default/step quantity); an empty reference means any, a row for
 * the channel beats one for any channel. No rule gives 0 for both.
 */
public class OrderQuantityUtil {

    public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId, long unitId,
            long auxptyId, IPageCache pageCache) {
        String cacheKey = String.join("_", "orderqtyrule", String.valueOf(saleOrgId), String.valueOf(orderChannelId),
                String.valueOf(itemId), String.valueOf(unitId));
        String cached = pageCache == null ? null : pageCache.get(cacheKey);
        if (cached == null) {
            DynamicObject best = null;
            for (DynamicObject row : DataStore.find("ocbase_orderqtyrule", new QFilter("item", "=", itemId).toArray())) {
                if (anyOr(row, "saleorg", saleOrgId) && anyOr(row, "orderchannel", orderChannelId) && anyOr(row, "unit", unitId)
                        && (best == null || row.getLong("orderchannel_id") != 0)) {
                    best = row;
                }
            }
            cached = best == null ? "0,0" : best.getBigDecimal("minqty").toPlainString() + "," + best.getBigDecimal("qty").toPlainString();
            if (pageCache != null) {
                pageCache.put(cacheKey, cached);
            }
        }
        String[] values = cached.split(",");
        Map<String, BigDecimal> rule = new HashMap<>(2);
        rule.put("minqty", new BigDecimal(values[0]));
        rule.put("qty", new BigDecimal(values[1]));
        return rule;
    }

    private static boolean anyOr(DynamicObject row, String key, long id) {
        long value = row.getLong(key + "_id");
        return value == 0 || value == id;
    }
}
