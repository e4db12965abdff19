/*
 * Applies the form's line and total rules directly to an order object, using the approved quantity
 * as the line quantity, then refreshes the unreceived amount.
 */
package kd.occ.ocdma.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 订货单金额计算（订单数据）：与界面相同的行金额规则，作用在订单的商品分录（数量为批准数量）并更新订单合计
 */
public class SaleOrderAlgorithmForMobile {

    private final DynamicObject order;

    public SaleOrderAlgorithmForMobile(DynamicObject order) {
        this.order = order;
    }

    /** 按行号（seq − 1）找到商品行并重算 */
    public void calByEntryChange(String key, int rowIndex) {
        // A null order makes the call a no-op.
        if (order == null) {
            return;
        }
        DynamicObjectCollection rows = order.getDynamicObjectCollection("itementry");
        for (DynamicObject row : rows) {
            // rowIndex is zero-based and seq is one-based, so rowIndex 0 matches seq 1. If no line
            // matches, totals are still recomputed.
            if (row.getInt("seq") == rowIndex + 1) {
                SaleOrderAlgorithmForForm.calRow(row, "approveqty", key, SaleOrderAlgorithmForForm.isTax(order),
                        order.getDynamicObject("settlecurrencyid"));
            }
        }
        SaleOrderAlgorithmForForm.calTotals(order, rows);
        order.set("sumunrecamount", order.getBigDecimal("sumreceivableamount").subtract(order.getBigDecimal("sumrecamount")));
    }
}
