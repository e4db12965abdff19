/*
 * Recomputes order line amounts and header totals after a field on the open order form changes.
 * calByChange decides which lines to redo. A line-amount field redoes only the edited line. A
 * currency or tax-mode change redoes every line. Every call then ends in calTotalFields, which
 * sums the lines into the header and derives the unreceived amount. calRow and calTotals are
 * package-level statics, so the mobile order algorithm applies the same rules to a bare order
 * object. All writes except taxprice go through put, which skips fields the entity does not have.
 */
package kd.occ.ocdma.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 订货单金额计算（界面）：商品行的单价、折扣额、价税合计、金额、税额、实际单价，表头合计
 */
public class SaleOrderAlgorithmForForm {

    /**
     * Tax rates are stored as percentages, so dividing by this turns 13 into 0.13. Dividing by 100
     * always terminates, so it cannot throw.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 影响行金额的字段 */
    private static final Set<String> ROW_KEYS = Set.of("qty", "taxprice", "price", "pricediscount", "promotiondiscount",
            "taxrate", "taxrateid");

    /**
     * The model is read from this view on every call, so each computation sees the form's current
     * values.
     */
    private final IFormView view;

    public SaleOrderAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    public void calByChange(PropertyChangedArgs e) {
        // Only the first change-set entry's row index is used. A batch change touching several
        // rows recalculates just that row here.
        calByChange(e.getProperty().getName(), e.getChangeSet()[0].getRowIndex());
    }

    public void calByChange(String key, int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject header = model.getDataEntity();
        DynamicObjectCollection rows = model.getEntryEntity("itementry");
        // The bounds check keeps a header-level event, whose row index is out of range, from
        // indexing the entry. Such keys fall to the next branch or only refresh totals.
        if (ROW_KEYS.contains(key) && rowIndex >= 0 && rowIndex < rows.size()) {
            // On the form the line quantity comes from "qty"; the mobile path passes "approveqty"
            // instead.
            calRow(rows.get(rowIndex), "qty", key, isTax(header), header.getDynamicObject("settlecurrencyid"));
        } else if ("settlecurrencyid".equals(key) || "istax".equals(key)) {
            // The key here is never "price", so every line takes its untaxed price from the
            // tax-inclusive price. The lines are also rounded again to the new currency's
            // precision.
            for (DynamicObject row : rows) {
                calRow(row, "qty", key, isTax(header), header.getDynamicObject("settlecurrencyid"));
            }
        }
        // Totals are refreshed for any key, including keys that matched neither branch.
        calTotalFields();
    }

    /** 表头合计：组合商品父行不计入（由子件行计入） */
    public void calTotalFields() {
        DynamicObject header = view.getModel().getDataEntity();
        calTotals(header, view.getModel().getEntryEntity("itementry"));
        BigDecimal sumRecAmount = header.getBigDecimal("sumrecamount");
        // The received total is read as stored and not computed here. For example, receivable 500
        // minus received 120 gives unreceived 380.
        header.set("sumunrecamount", header.getBigDecimal("sumreceivableamount").subtract(sumRecAmount));
    }

    /** 收款抵扣本次使用金额合计：类型1、4加，类型3（手工调整）减 */
    public BigDecimal sumRecEntryUsedAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        // Types 1 and 4 add usedamount and type 3 subtracts it. A row without an offset, or with
        // any other type, is ignored. For example, 100 (type 1) + 50 (type 4) − 30 (type 3) = 120.
        for (DynamicObject row : view.getModel().getEntryEntity("recentryentity")) {
            DynamicObject offset = row.getDynamicObject("receiptoffset");
            String type = offset == null ? "" : offset.getString("type");
            if ("1".equals(type) || "4".equals(type)) {
                sum = sum.add(row.getBigDecimal("usedamount"));
            } else if ("3".equals(type)) {
                sum = sum.subtract(row.getBigDecimal("usedamount"));
            }
        }
        return sum;
    }

    static boolean isTax(DynamicObject header) {
        // A header without an istax property counts as tax-inclusive.
        return !header.containsProperty("istax") || header.getBoolean("istax");
    }

    /**
     * 行金额：含税单价（或不含税单价）按税率互算，折扣额 = 单位折扣 × 数量 + 促销折扣，价税合计 = 数量 × 含税单价 − 折扣额，
     * 金额 = 价税合计 / (1 + 税率)，税额 = 价税合计 − 金额，实际单价 = 合计 / 数量；应收金额 = 数量 × 实际单价；金额按币别金额精度、单价按单价精度四舍五入
     */
    static void calRow(DynamicObject row, String qtyKey, String key, boolean isTax, DynamicObject currency) {
        // Without a currency, both precisions default to 2.
        int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        // Price precision is never below amount precision. For example, amount 2 with price 4
        // gives 4; amount 2 with price 1 gives 2.
        int pricePrecision = currency == null ? 2 : Math.max(amtPrecision, currency.getInt("priceprecision"));
        // For example, taxrate 13 gives a divisor of 1.13.
        BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED));
        BigDecimal qty = row.getBigDecimal(qtyKey);
        // The untaxed price drives only when the edited field is price and the order is not
        // tax-inclusive. For example, price 10 × 1.13 sets taxprice 11.30. In every other case
        // taxprice drives and price is derived.
        if ("price".equals(key) && !isTax) {
            row.set("taxprice", row.getBigDecimal("price").multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP));
        } else {
            // For example, taxprice 11.30 / 1.13 = 10.00 at price precision 2.
            put(row, "price", row.getBigDecimal("taxprice").divide(rate, pricePrecision, RoundingMode.HALF_UP));
        }
        BigDecimal taxPrice = row.getBigDecimal("taxprice");
        BigDecimal unitDiscount = row.getBigDecimal("pricediscount");
        put(row, "unitdiscount", unitDiscount);
        // This is the gross figure before any discount, for example qty 3 × 11.30 = 33.90.
        BigDecimal beforeTaxAmount = qty.multiply(taxPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
        // For example, qty 3 × unit discount 0.5 + promotion discount 1 = 2.50.
        BigDecimal discountAmount = qty.multiply(unitDiscount).add(row.getBigDecimal("promotiondiscount"))
                .setScale(amtPrecision, RoundingMode.HALF_UP);
        // taxAmount holds the tax-inclusive total after discount, not the tax. For example, 33.90
        // − 2.50 = 31.40, so amount = 31.40 / 1.13 = 27.79 and tax = 3.61.
        BigDecimal taxAmount = beforeTaxAmount.subtract(discountAmount);
        BigDecimal amount = taxAmount.divide(rate, amtPrecision, RoundingMode.HALF_UP);
        put(row, "beforetaxamount", beforeTaxAmount);
        put(row, "discountamount", discountAmount);
        put(row, "taxamount", taxAmount);
        put(row, "amount", amount);
        put(row, "tax", taxAmount.subtract(amount));
        // A zero quantity would divide by zero below. Actual prices are then taken as unit price
        // minus unit discount, and the promotion discount is not included.
        if (qty.signum() == 0) {
            BigDecimal actualTaxPrice = taxPrice.subtract(unitDiscount);
            put(row, "actualtaxprice", actualTaxPrice);
            put(row, "actualprice", actualTaxPrice.divide(rate, pricePrecision, RoundingMode.HALF_UP));
        } else {
            // For example, 31.40 / 3 = 10.47 at price precision 2.
            put(row, "actualtaxprice", taxAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
            put(row, "actualprice", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
        }
        // itemamt is not rounded to the line total. For example, 3 × 10.47 = 31.41, while
        // taxamount stays 31.40.
        put(row, "itemamt", qty.multiply(row.getBigDecimal("actualtaxprice")));
    }

    /** 合计金额、税额、折扣额、应收金额（价税合计） */
    static void calTotals(DynamicObject header, DynamicObjectCollection rows) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // A line with a combination id but no combine parent id is skipped. Lines with a
            // parent id are counted, and so are lines with no combination.
            if (row.getLong("combinationid_id") != 0 && row.getLong("combineparentid") == 0) {
                continue;
            }
            amount = amount.add(row.getBigDecimal("amount"));
            tax = tax.add(row.getBigDecimal("tax"));
            discount = discount.add(row.getBigDecimal("discountamount"));
            taxAmount = taxAmount.add(row.getBigDecimal("taxamount"));
        }
        put(header, "sumamount", amount);
        put(header, "sumtax", tax);
        put(header, "sumdiscountamount", discount);
        // The receivable total is the sum of the tax-inclusive amounts after discount.
        put(header, "sumreceivableamount", taxAmount);
    }

    private static void put(DynamicObject obj, String key, Object value) {
        // Absent properties are skipped silently, which lets form and order entities with
        // different field sets share calRow and calTotals.
        if (obj.containsProperty(key)) {
            obj.set(key, value);
        }
    }
}
