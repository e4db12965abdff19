// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserUtil {

    /** The current bos_user, loaded in full (null when unknown). */
    public static DynamicObject getUserInfo() {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }
}
