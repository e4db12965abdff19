// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Checks the data lock a mobile page took (rows {entity, billid, billno, pageid} of ocbase_datamutex). */
public class MobDataMutexHelper {

    /** The page's recorded lock must still be its own; a page without a lock (a new bill) passes. */
    public static boolean checkMobDataMutex(IFormView view, boolean throwWhenLost) {
        String lock = view.getPageCache().get("datamutex");
        if (lock == null) {
            return true;
        }
        String[] parts = lock.split("/");
        QFilter filter = new QFilter("entity", "=", parts[0]);
        filter.and("billid", "=", parts[1]);
        for (DynamicObject row : DataStore.find("ocbase_datamutex", filter.toArray())) {
            if (!view.getPageId().equals(row.getString("pageid"))) {
                if (throwWhenLost) {
                    throw new KDBizException(String.format("单据%s已被其他用户锁定，请稍后再试。", row.getString("billno")));
                }
                return false;
            }
        }
        return true;
    }
}
