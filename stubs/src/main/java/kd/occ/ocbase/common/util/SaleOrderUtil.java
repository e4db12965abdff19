// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SaleOrderUtil {

    /**
     * The items an order channel may buy from its supplier (ocdbd_iteminfo): audited, enabled and not
     * barred for the sale org, sale channel and order channel (ocdbd_itemnsalecontrol). A new, mutable list.
     */
    public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if (filters == null) {
            filters = new ArrayList<>();
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }
}
