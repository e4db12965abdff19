// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class ChannelUtil {

    /** True when the channel is exempt from serial-number control (ocdbd_channel.isnotcontrolsn). */
    public static boolean queryChannelIsNotControlSN(long channelId) {
        DynamicObject channel = DataStore.get("ocdbd_channel", channelId);
        return channel != null && channel.getBoolean("isnotcontrolsn");
    }
}
