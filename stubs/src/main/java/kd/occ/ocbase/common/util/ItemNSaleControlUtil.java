// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemNSaleControlUtil {

    /**
     * Filters on ocdbd_iteminfo for the items the channel may sell: audited, enabled items that no
     * ocdbd_itemnsalecontrol row bars for the sale org, sale channel and channel; null without a channel.
     */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long channelId) {
        if (channelId == 0) {
            return null;
        }
        QFilter control = new QFilter("channel", "=", channelId);
        control.and("saleorg", "=", saleOrgId).and("salechannel", "=", saleChannelId);
        List<Long> barred = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemnsalecontrol", "item", control.toArray())) {
            barred.add(row.getLong("item"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("id", "not in", barred));
        return filters;
    }
}
