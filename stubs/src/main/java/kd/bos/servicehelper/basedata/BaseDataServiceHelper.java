// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The rate of the table from srcCur to tgtCur in force on date (bd_exrate, latest effectdate); null when none. */
    public static BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long tgtCurrencyId, Date date) {
        if (srcCurrencyId == tgtCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("orgcur", "=", srcCurrencyId).and("cur", "=", tgtCurrencyId);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject best = null;
        for (DynamicObject rate : DataStore.find("bd_exrate", filter.toArray())) {
            if (best == null || best.getDate("effectdate").before(rate.getDate("effectdate"))) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
