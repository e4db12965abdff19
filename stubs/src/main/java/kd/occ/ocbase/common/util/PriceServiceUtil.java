// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;

/**
 * Prices from the stored price rows of ocbase_itemprice (item, unit, channel, currency, minqty,
 * price, policyprice, lowestprice): a row for the price channel beats a row for any channel (0), then
 * the highest quantity break not above the quantity wins. A combination item also gets the prices of
 * its components, its price split by their price percent.
 */
public class PriceServiceUtil {

    /** One result per parameter, keyed by its unique key; params of one group share their summed qty. */
    public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
        Map<String, BigDecimal> groupQty = new HashMap<>();
        for (PriceFetchParam param : params) {
            if (param.getGroupNo() != 0) {
                groupQty.merge(param.getParamUniKeyIgnoreQty(), param.getQty(), BigDecimal::add);
            }
        }
        Map<String, PriceFetchResult> results = new HashMap<>();
        for (PriceFetchParam param : params) {
            BigDecimal qty = groupQty.getOrDefault(param.getParamUniKeyIgnoreQty(), param.getQty());
            results.put(param.getParamUniKey(), fetch(param, qty));
        }
        return results;
    }

    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        return fetch(param, param.getQty());
    }

    private static PriceFetchResult fetch(PriceFetchParam param, BigDecimal qty) {
        PriceFetchResult result = new PriceFetchResult();
        DynamicObject row = findPriceRow(param, qty);
        if (row == null) {
            return result;
        }
        result.setItemPrice(row.getBigDecimal("price"));
        result.setPolicyPrice(row.getBigDecimal("policyprice"));
        result.setLowestPrice(row.getBigDecimal("lowestprice"));
        if (param.isCombItem()) {
            BigDecimal price = result.getPolicyPrice().signum() == 0 ? result.getItemPrice() : result.getPolicyPrice();
            DynamicObject currency = DataStore.load("bd_currency", param.getCurrencyId());
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            QFilter filter = new QFilter("combitemid", "=", param.getItemId());
            filter.and("status", "=", "C");
            for (DynamicObject detail : QueryServiceHelper.query("ocdbd_itemcombination",
                    "itemdetail.item item,itemdetail.qty qty,itemdetail.pricepercent pricepercent", filter.toArray())) {
                BigDecimal detailQty = detail.getBigDecimal("qty");
                BigDecimal subPrice = detailQty.signum() == 0 ? BigDecimal.ZERO
                        : price.multiply(detail.getBigDecimal("pricepercent")).divide(detailQty.multiply(new BigDecimal(100)),
                                precision, RoundingMode.HALF_UP);
                result.getSaleSubItem().add(new SaleSubItem(detail.getLong("item"), subPrice));
            }
        }
        return result;
    }

    private static DynamicObject findPriceRow(PriceFetchParam param, BigDecimal qty) {
        DynamicObject best = null;
        for (DynamicObject row : DataStore.find("ocbase_itemprice", new QFilter("item", "=", param.getItemId()).toArray())) {
            if (!matches(row, "unit", param.getUnitId()) || !matches(row, "channel", param.getCustomerId())
                    || !matches(row, "currency", param.getCurrencyId()) || row.getBigDecimal("minqty").compareTo(qty) > 0) {
                continue;
            }
            if (best == null || rank(row) > rank(best)
                    || rank(row) == rank(best) && row.getBigDecimal("minqty").compareTo(best.getBigDecimal("minqty")) > 0) {
                best = row;
            }
        }
        return best;
    }

    /** A row's reference matches when it is empty (any) or equals the asked id (an asked 0 takes any row). */
    private static boolean matches(DynamicObject row, String key, long id) {
        long value = row.getLong(key + "_id");
        return value == 0 || id == 0 || value == id;
    }

    private static int rank(DynamicObject row) {
        return row.getLong("channel_id") != 0 ? 1 : 0;
    }
}
