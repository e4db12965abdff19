// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper.saleorder;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/** The rebate-pool service of the balance model, reached as "occba"/"Occba_RebateAccountPoolService" (registered by OcbaseFormMobPlugin). */
public class RebateAccountPoolService {

    /** The rebate pools (ocbase_rebateaccount rows) of the order's balance channel in its settle currency; accountTypeId 0 for every type. */
    public DynamicObject[] getRebateAccounts(DynamicObject order, long accountTypeId) {
        QFilter filter = new QFilter("channel", "=", DynamicObjectUtils.getPkValue(order.getDynamicObject("balancechannelid")));
        if (accountTypeId != 0) {
            filter.and("accounttype", "=", accountTypeId);
        }
        long currencyId = DynamicObjectUtils.getPkValue(order.getDynamicObject("settlecurrencyid"));
        return Arrays.stream(BusinessDataServiceHelper.load("ocbase_rebateaccount", "id,accounttype,availablebalance", filter.toArray()))
                .filter(pool -> currencyId == 0 || pool.getLong("currency_id") == 0 || pool.getLong("currency_id") == currencyId)
                .toArray(DynamicObject[]::new);
    }
}
