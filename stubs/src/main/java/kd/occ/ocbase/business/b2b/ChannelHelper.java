// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.b2b;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ChannelHelper {

    /**
     * The channel's default warehouse: audited, enabled ococic_warehouse rows it owns, the one
     * flagged as default for receiving (isReceive) or for delivery (isDelivery) first, else the
     * first of them; 0 when it owns none.
     */
    public static long getChannelDefaultDeliveryStockId(long channelId, boolean isReceive, boolean isDelivery,
            boolean isOther) {
        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("status", "=", "C").and("enable", "=", "1");
        List<DynamicObject> stocks = DataStore.find("ococic_warehouse", filter.toArray());
        for (DynamicObject stock : stocks) {
            if (isReceive && stock.getBoolean("defaultreceive") || isDelivery && stock.getBoolean("defaultdelivery")) {
                return DynamicObject.toLong(stock.getPkValue());
            }
        }
        return stocks.isEmpty() ? 0L : DynamicObject.toLong(stocks.get(0).getPkValue());
    }

    /** The channel's audited receiving address (ocdbd_channeladdress), the default one first; null when none. */
    public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
        QFilter filter = new QFilter("orderchannel", "=", channelId);
        filter.and("status", "=", "C");
        List<DynamicObject> addresses = DataStore.find("ocdbd_channeladdress", filter.toArray());
        for (DynamicObject address : addresses) {
            if (address.getBoolean("isdefault")) {
                return address.copy();
            }
        }
        return addresses.isEmpty() ? null : addresses.get(0).copy();
    }
}
