// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;

public class SaleOrderBusinessHelper {

    /** The accounting system of the org (id, exratetable, basecurrrency); null when it has none. */
    public static DynamicObject getAccountingSysbase(long orgId) {
        if (orgId == 0) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_accountingsys_base", "id,exratetable,basecurrrency",
                new QFilter("baseacctorg", "=", orgId).toArray());
    }

    /** The rate from srcCur to destCur in the table on date; 1 for the same currency or when no positive rate is found. */
    public static BigDecimal getExchangeRate(long srcCur, long destCur, long exRateTableId, Date date) {
        if (srcCur == destCur) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCur, destCur, date);
        return rate == null || rate.signum() <= 0 ? BigDecimal.ONE : rate;
    }

    /** Available balance of the account type for the channel: the sum over its rebate accounts (ocbase_rebateaccount). */
    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId, long saleChannelId,
            long settleCurrencyId, long accountTypeId) {
        QFilter filter = new QFilter("channel", "=", channelId);
        filter.and("accounttype", "=", accountTypeId);
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("ocbase_rebateaccount", "availablebalance,currency", filter.toArray())) {
            if (settleCurrencyId == 0 || row.getLong("currency") == 0 || row.getLong("currency") == settleCurrencyId) {
                sum = sum.add(row.getBigDecimal("availablebalance"));
            }
        }
        return sum;
    }

    /** The order channel's sale-org rows (saleorginfo: saleorg, saler, department) for the org; empty when none. */
    public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject orderChannel, Long saleOrgId) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectCollection infos = orderChannel == null ? null : orderChannel.getDynamicObjectCollection("saleorginfo");
        if (infos != null) {
            for (DynamicObject info : infos) {
                if (saleOrgId != null && info.getLong("saleorg_id") == saleOrgId) {
                    rows.add(info);
                }
            }
        }
        return rows;
    }

    /** The sales region of a department (bos_org region); 0 when none. */
    public static long getRegionidByDepartment(long departmentId) {
        DynamicObject department = departmentId == 0 ? null : BusinessDataServiceHelper.loadSingle(departmentId, "bos_org");
        return department == null ? 0L : department.getLong("region_id");
    }

    /** The order channel's default delivery warehouse; 0 when it owns none. */
    public static long getDefaultErpChanelWarehouse(long orderChannelId) {
        return ChannelHelper.getChannelDefaultDeliveryStockId(orderChannelId, false, true, false);
    }

    /** The enabled receipt-offset types (ocdbd_receiptoffset): id, moneyaccountid, isshareoffset. */
    public static DynamicObjectCollection getReceiptOffsetDynObjColl() {
        return QueryServiceHelper.query("ocdbd_receiptoffset", "id,moneyaccountid,isshareoffset",
                new QFilter("enable", "=", "1").toArray());
    }
}
