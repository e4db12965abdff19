// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CUserHelper {

    /** The channels the current user may act for: audited, enabled ocdbd_bizpartneruser rows of the user. */
    public static List<Long> getAuthorizedChannelIdList() {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("status", "=", "C").and("enable", "=", "1");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_bizpartneruser", "orderchannelid", filter.toArray())) {
            if (!ids.contains(row.getLong("orderchannelid"))) {
                ids.add(row.getLong("orderchannelid"));
            }
        }
        return ids;
    }

    public static QFilter getAuthorizedChannelFilter() {
        return new QFilter("id", "in", getAuthorizedChannelIdList());
    }
}
