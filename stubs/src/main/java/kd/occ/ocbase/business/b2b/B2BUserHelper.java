// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.b2b;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;

/** The current user's login channel and supplier, kept in ocbase_logininfo (user, channel, supplier). */
public class B2BUserHelper {

    private static QFilter userFilter() {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId());
    }

    public static DynamicObject getLoginInfo() {
        List<DynamicObject> rows = DataStore.find("ocbase_logininfo", userFilter().toArray());
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    /** The stored login channel, else the first authorised channel, else 0. */
    public static long getLoginChannelId() {
        DynamicObject info = getLoginInfo();
        if (info != null && info.getLong("channel_id") != 0) {
            return info.getLong("channel_id");
        }
        List<Long> channels = CUserHelper.getAuthorizedChannelIdList();
        return channels.isEmpty() ? 0L : channels.get(0);
    }

    public static long getLoginSupplierId() {
        DynamicObject info = getLoginInfo();
        return info == null ? 0L : info.getLong("supplier_id");
    }

    public static void updateLoginInfo(long orderChannelId, long supplierId) {
        DynamicObject info = getLoginInfo();
        if (info == null) {
            info = BusinessDataServiceHelper.newDynamicObject("ocbase_logininfo");
            info.set("user_id", RequestContext.get().getCurrUserId());
        }
        info.set("channel_id", orderChannelId);
        info.set("supplier_id", supplierId);
        DataStore.put(info);
    }

    public static void logout() {
        DeleteServiceHelper.delete("ocbase_logininfo", userFilter().toArray());
        RequestContext.get().setCurrUserId(0L);
    }
}
