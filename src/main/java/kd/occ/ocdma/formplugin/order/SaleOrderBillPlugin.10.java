package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.PolicySubItem;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * Mobile sale order form plugin. It prices item rows, spreads combination discounts over sub rows,
 * and keeps the receipt totals up to date.
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * 清空抵扣账户不属于订单行类型资金账户的收款明细使用金额
     */
    private void clearPaymentRecEntry() {
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Only order line types with offsettype "1" add their money account to the set.
        Set<Long> accountIdSet = itemEntryColl.stream().filter(dynObj -> {
            return "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"));
        }).map(dynObj -> {
            return DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid");
        }).collect(Collectors.toSet());
        // 指定抵扣方式且账户不在订单行类型的资金账户中，则清空使用金额
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryColl) {
            // Only rows with this fixed offset record are cleared. Rows with any other offset
            // method keep their used amount, even when their account is not in the set.
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffset") == 1026781817216422912L
                    && !accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttype"))) {
                // seq starts at 1 and row indexes start at 0, so seq 3 is row index 2.
                setValue("usedamount", null, recEntryDynObj.getInt("seq") - 1, false);
            }
        }
        // This flag is set after the loop even when no row was cleared.
        triggerChangeEvent = true;
    }

    /**
     * 计算已收款金额与未收款金额
     */
    private void calcualteSumUnRecAmount() {
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        // Offset types "1" and "4" add to the received total and type "3" subtracts from it. For
        // example, 100 + 50 - 30 gives sumrecamount 120, and a receivable of 200 leaves
        // sumunrecamount 80.
        BigDecimal sumUsedAmount = recEntryColl.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type"))
                    || "4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumReceivableaAmount = new BigDecimal(getValue("sumreceivableamount").toString());
        setValue("sumrecamount", sumUsedAmount);
        setValue("sumunrecamount", sumReceivableaAmount.subtract(sumUsedAmount));
    }

    /**
     * 根据单据金额与可用余额设置提示信息
     * @param rowIndex 收款明细行索引
     */
    private void setTipMsgByBillAmount(int rowIndex) {
        BigDecimal billAmount = (BigDecimal) getValue("billamount", rowIndex);
        String tipMsg = "";
        // A zero bill amount returns at once, so the existing tip and used amount are kept.
        if (billAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        boolean isEnough = getBooleanValue("isenough", rowIndex);
        // A row already marked as enough is not checked again.
        if (isEnough) {
            return;
        }
        BigDecimal availableBalanceAmount = (BigDecimal) getValue("availablebalance", rowIndex);
        // When the balance covers the bill, the whole bill amount is used. Otherwise the used
        // amount is cleared and the row is marked not enough.
        if (availableBalanceAmount.compareTo(billAmount) >= 0) {
            tipMsg = "余额充足";
            setValue("usedamount", billAmount, rowIndex);
            setValue("isenough", Boolean.TRUE, rowIndex);
        } else {
            String accounType = DynamicObjectUtils.getString(getF7Value("accounttype", rowIndex), "accounttype");
            if ("C".equals(accounType)) {
                // Only account type "C" shows the shortfall. For example, a bill of 500 against a
                // balance of 320.5 at precision 2 shows 179.50.
                tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元", billAmount.subtract(availableBalanceAmount).setScale(getAmtPrecision()).toString());
            } else {
                tipMsg = "订单超额";
            }
            setValue("usedamount", null, rowIndex);
            setValue("isenough", Boolean.FALSE, rowIndex);
        }
        setValue("tipmsg", tipMsg, rowIndex);
    }

    /**
     * 获取价格
     *
     * @param key      触发价格调用的字段
     * @param rowIndex 明细行索引
     */
    protected void fetchTaxPrice(String key, int rowIndex) {
        // Header fields reprice every row, row fields reprice only the given row, and any other
        // key does nothing.
        switch (key) {
            case "orderchannelid":
            case "settlecurrencyid":
            case "orderdate":
            case "pricetypeid":
                DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
                int entryCount = itemEntryColl.size();
                // The row count is read once before the loop starts.
                for (int index = 0; index < entryCount; index++) {
                    fetchTaxPrice(index, entryCount);
                }
                break;
            case "stocktype":
            case "operationmodeid":
            case "itemid":
            case "unit":
            case "saleattrid":
            case "qty":
            case "auxptyid":
            case "approveassistqty":
            case "ispresent":
                itemEntryColl = getModel().getEntryEntity("itementry");
                fetchTaxPrice(rowIndex, itemEntryColl.size());
                break;
            default:
                break;

        }
    }

    /**
     * 获取价格，并进行重算
     *
     * @param rowIndex        明细行索引
     * @param priceFetchResult 价格获取结果集
     */
    private void fetchTaxPriceV2(int rowIndex, PriceFetchResult priceFetchResult) {
        Object itemId = getValue("itemid", rowIndex);
        Object parentEntryId = getValue("combineparentid", rowIndex);
        // Rows that are not top level, or that have no item, are skipped. A combineparentid of 0
        // or less counts as top level.
        if (itemId != null && (parentEntryId == null || Long.parseLong(parentEntryId.toString()) <= 0)) {
            boolean isPresent = getBooleanValue("ispresent", rowIndex);
            boolean isPromotionEntry = getBooleanValue("ispromotion", rowIndex);
            if (isPromotionEntry && !isPresent) {
                return;
            }
            IDataModel model = getModel();
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
            DynamicObjectCollection itemList = model.getEntryEntity("itementry");
            DynamicObject item = itemList.get(rowIndex);
            BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
            // A zero quantity is priced as 1 so that the lookup still returns a unit price.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                qty = BigDecimal.ONE;
            }
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate
                    , BigDecimal.ZERO, BigDecimal.ZERO);
            // For gift rows only the original price is set. Their tax price and discounts are left
            // as they are.
            if (isPresent) {
                setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
                return;
            }
            setValue("lowestprice", priceFetchResult.getLowestPrice(), rowIndex);
            setValue("pricediscount", null, rowIndex);
            setValue("oldpricediscount", null, rowIndex);
            model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
            model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
            model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);
            // 根据政策、销售子商品设置价格
            setTaxPriceByPolicy(priceFetchResult, rowIndex, itemList.size());
            // This runs after the sub row prices are set, because the discount split is weighted
            // by tax price.
            setSubItemPriceDiscount(rowIndex);
            triggerChangeEvent = true;
        }
    }

    /**
     * 设置子明细的优惠率
     *
     * @param rowIndex 行索引
     */
    private void setSubItemPriceDiscount(int rowIndex) {
        DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
        long combineParentId = getCombineParentId(rowIndex);
        // Rows without a combination parent id greater than 0 are left unchanged.
        if (combineParentId > 0) {
            BigDecimal priceDiscount = (BigDecimal) getValue("pricediscount", rowIndex);
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(
                    entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // Sub rows are sorted by ascending tax price, so the highest-priced sub row comes last
            // and absorbs the rounding remainder of the split discount.
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                // The row index is derived from seq, which starts at 1.
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // Every other row gets its weighted share at scale 10, and the last row gets
                // whatever is left. For example, a discount of 10 over three equal-weight rows
                // gives 3.3333333333, 3.3333333333 and 3.3333333334, which still add up to exactly
                // 10.
                if (count == subEntryDynObjList.size()) {// 最后一行取剩余的优惠，避免尾差
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                // The share so far is for the whole sub row, so it is divided by subitemqty to
                // give a per-unit discount. A share of 12 with subitemqty 2 becomes 6. A
                // subitemqty of zero gives a discount of zero instead of a division error.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                setValue("pricediscount", subPriceDiscount, index);
                setValue("oldpricediscount", subPriceDiscount, index);
                // 非赠品行的原价（含税）取实际含税单价
                boolean isPresent = getBooleanValue("ispresent", index);
                if (!isPresent) {
                    setValue("standardprice", getValue("actualtaxprice", index), index);
                }
                count++;
            }
        }
    }

    /**
     * 获取子明细的金额
     *
     * @param entryColl         明细信息
     * @param parentAmount      主商品金额
     * @param combineParentId   主商品id
     * @param index             行索引
     * @param amountPrecision   金额精度
     * @return 子明细金额
     */
    private BigDecimal getSubItemAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount, long combineParentId, int index, int amountPrecision) {
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("qty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subTaxAmount = ((BigDecimal) getValue("taxprice", index)).multiply((BigDecimal) getValue("qty", index));
        BigDecimal subItemQty = (BigDecimal) getValue("subitemqty", index);
        // Each sub row is weighted by taxprice times qty, not subitemqty. For example, with
        // weights 30 and 70 and a parent amount of 100, the shares are 30 and 70, and subitemqty 2
        // turns the 30 into 15. Both divisions round half-up to amountPrecision, and a zero
        // divisor gives zero.
        BigDecimal subAmount = BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, BigDecimal.ROUND_HALF_UP);
        subAmount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subAmount.divide(subItemQty, amountPrecision, BigDecimal.ROUND_HALF_UP);
        return subAmount;
    }

    /**
     * 获取子明细的价格优惠率
     *
     * @param entryColl         明细信息
     * @param priceDiscount     子商品价格总优惠率
     * @param combineParentId   主商品id
     * @param index             行索引
     * @return 子明细价格优惠率
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount, long combineParentId, int index) {
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(subItemQty);
        // Each sub row is weighted by taxprice times subitemqty. For example, with A at 20 x 1 and
        // B at 30 x 2 the total is 80, so a discount of 16 gives A 4 and B 12. A zero total gives
        // zero rather than dividing by zero.
        BigDecimal subPriceDiscount = BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, BigDecimal.ROUND_HALF_UP);
        return subPriceDiscount;
    }


    /**
     * 根据政策设置价格，优先级：政策-》标准售价
     *
     * @param result     价格获取结果
     */
    private void setTaxPriceByPolicy(PriceFetchResult result, int rowIndex, int entryCount){
        DynamicObjectCollection itemList = getModel().getEntryEntity("itementry");
        DynamicObject entryInfo = itemList.get(rowIndex);
        if (entryInfo == null) {
            return;
        }
        if (CommonUtils.isNull(result.getPolicySubItem())
                && CommonUtils.isNull(result.getSaleSubItem()) ){
            // A zero policy price means there is no policy, so the standard item price is used.
            if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                setValue("taxprice", result.getItemPrice(), rowIndex);
            }else{
                setValue("taxprice",result.getPolicyPrice(), rowIndex);
            }
        }else{
            // 设置当前明细行的售价
            if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                setValue("taxprice", result.getItemPrice(), rowIndex);
            }else{
                setValue("taxprice",result.getPolicyPrice(), rowIndex);
            }
            // 设置子明细的实际售价
            if (entryCount > 0) {
                setSubItemTaxPrice(result, rowIndex, entryCount);
            }
        }
        // 非赠品行的原价（含税）取实际含税单价
        boolean isPresent = entryInfo.getBoolean("ispresent");
        if (!isPresent) {
            setValue("standardprice", getValue("actualtaxprice", rowIndex), rowIndex);
        }
    }

    /**
     * 设置子明细的实际售价
     *
     * @param result    结果对象
     * @param rowIndex  行索引
     * @param entryCount 明细条目数
     */
    private void setSubItemTaxPrice(PriceFetchResult result, int rowIndex, int entryCount){
        int index = 1;
        long entryId = getCombineParentId(rowIndex);
        // Only rows after the parent are scanned, from rowIndex + 1 to entryCount - 1, so sub rows
        // are found only when they follow their parent row.
        int count = entryCount - rowIndex;
        for(int i = 1; i < count; i++){
            index = rowIndex + i;
            DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", index);
            // A parent id of 0 or less matches nothing, so rows without a combination parent are
            // never repriced here.
            if(entryDynObj != null && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")){// 明细行的父行与当前行相同
                BigDecimal taxPrice = getSubItemTaxPrice(result, index);
                setValue("taxprice", taxPrice, index);
                // 非赠品行的原价（含税）取实际含税单价
                boolean isPresent = getBooleanValue("ispresent", index);
                if (!isPresent) {
                    setValue("standardprice", getValue("actualtaxprice", index), index);
                }
            }
        }
    }

    /**
     * 根据行索引，从结果对象中获取对应子明细的实际售价
     *
     * @param result    结果对象
     * @param index     明细索引
     * @return  子明细的实际售价
     */
    private BigDecimal getSubItemTaxPrice(PriceFetchResult result, int index){
        BigDecimal taxPrice = BigDecimal.ZERO;
        DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", index);
        long subItemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
        // A non-empty policy sub item list wins even when it has no entry for this item; the price
        // is then zero. If several entries match, the last one wins.
        if (!CommonUtils.isNull(result.getPolicySubItem())) {// 有政策子明细信息，则取政策子明细信息的售价，否则取标准子明细信息的售价
            for (PolicySubItem policySubItem : result.getPolicySubItem()) {
                if(policySubItem.getItemId() == subItemId){
                    taxPrice = policySubItem.getSalePrice();
                }
            }
        } else {
            for (SaleSubItem saleSubItem : result.getSaleSubItem()) {
                if(saleSubItem.getItemId() == subItemId){
                    taxPrice = saleSubItem.getSalePrice();
                }
            }
        }
        return taxPrice;
    }

    /**
     * 构建参数
     *
     * @param rowIndex      明细行索引
     * @return              价格获取参数对象
     */
    public PriceFetchParam builderPriceFetchParam(int rowIndex){

        PriceFetchParam params = new PriceFetchParam();

        // A missing order date is passed on as null.
        Date date = getValue("orderdate") == null ? null : (Date) getValue("orderdate");
        long itemPK = 0;
        long unitPK = 0;
        long auxptyid = 0L;
        long storeTypeId = 0L;
        long businessType = 0L;
        long itemSaleAttr = 0L;
        DynamicObjectCollection itemList = getModel().getEntryEntity("itementry");
        DynamicObject itemEntryDynObj = itemList.get(rowIndex);
        // A missing row leaves every id at 0.
        if (itemEntryDynObj != null) {
            DynamicObject itemDynObj = itemEntryDynObj.getDynamicObject("itemid");
            if (isCombEntry(itemDynObj)){
                params.setCombItem(true);
            }
            itemPK = DynamicObjectUtils.getPkValue(itemEntryDynObj, "itemid");
            unitPK = DynamicObjectUtils.getPkValue(itemEntryDynObj, "unit");
            auxptyid = DynamicObjectUtils.getPkValue(itemEntryDynObj, "auxptyid");
            storeTypeId = DynamicObjectUtils.getPkValue(itemEntryDynObj, "stocktype");
            businessType = DynamicObjectUtils.getPkValue(itemEntryDynObj, "operationmodeid");
            itemSaleAttr = DynamicObjectUtils.getPkValue(itemEntryDynObj, "saleattrid");
        }

        // 设置组织id
        params.setOwnerId(DynamicObjectUtils.getPkValue(getF7Value("salechannelid")));
        params.setSaleorgId(DynamicObjectUtils.getPkValue(getF7Value("saleorgid")));
        // 客户id
        params.setCustomerId(DynamicObjectUtils.getPkValue(getF7Value("pricechannelid")));
        // 结算币别id
        params.setCurrencyId(DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid")));
        // 政策ID
        params.setPolicyPriceId(0L);
        // 订货日期
        params.setOrderDate(date);
        // 商品数量
        BigDecimal qty = BigDecimalUtil.getNullToZero(itemEntryDynObj, "qty");
        // A zero quantity is sent as 1, the same as in the price map.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        params.setQty(qty);
        // 商品id
        params.setItemId(itemPK);
        // 单位id
        params.setUnitId(unitPK);
        // 商品销售属性
        params.setItemSaleAttr(itemSaleAttr);
        // 商品辅助属性
        params.setItemAssistattrId(0L);
        // 物料辅助属性
        params.setMaterialAssistattrId(auxptyid);
        // 库存类型id
        params.setStoreTypeId(storeTypeId);
        // 经营模式id
        params.setBusinessType(businessType);
        // 渠道的供货关系
        String supplyRelation = getValue("supplyrelation") == null ? "" : getValue("supplyrelation").toString();
        // Only "B" selects channel supply. Any other value, including a missing one, selects org
        // supply.
        params.setChannelSupplyRelation("B".equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL :
                ChannelSupplyRelation.SUPPLY_ORG);
        return params;
    }


    /**
     * 获取价格，并进行重算
     *
     * @param rowIndex        明细行索引
     * @param entryCount     明细行数量
     */
    private void fetchTaxPrice(int rowIndex, int entryCount) {
        DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
        // An index outside the row range returns without any change.
        DynamicObject itemEntryDynObj = (rowIndex >= 0 && rowIndex < entryColl.size()) ? entryColl.get(rowIndex) : null;
        if(itemEntryDynObj == null){
            return;
        }
        long itemId = itemEntryDynObj.getLong("itemid_id");
        long parentEntryId = itemEntryDynObj.getLong("combineparentid");
        parentEntryId = (Long) getValue("combineparentid", rowIndex);
        // Only top-level rows that have an item are priced here. Sub rows get their prices through
        // their parent.
        if(itemId == 0 || parentEntryId > 0) {
            return;
        }
        boolean isPresent = itemEntryDynObj.getBoolean("ispresent");
        boolean isPromotionEntry = itemEntryDynObj.getBoolean("ispromotion");
        // Promotion rows that are not gifts keep their price and are never repriced.
        if(isPromotionEntry && !isPresent){
            return;
        }
        // 合并获取价格
        if (SysParamsUtil.isMerGetPrice()) {
            List<PriceFetchParam> paramsList = new ArrayList<>(16);
            // 构建参数
            PriceFetchParam priceParam = builderPriceFetchParam(rowIndex);
            int groupNo = 1;
            priceParam.setGroupNo(groupNo);
            paramsList.add(priceParam);
            Map<Integer, PriceFetchParam> rowIndexMap = new HashMap<>(16);
            rowIndexMap.put(rowIndex, priceParam);
            // A gift, promotion or sub row is priced alone. Only an ordinary row pulls the other
            // ordinary rows of the same item into the batch.
            boolean flag = itemEntryDynObj.getBoolean("ispresent")
                    || itemEntryDynObj.getBoolean("ispromotion")
                    || itemEntryDynObj.getLong("combineparentid") > 0
                    || priceParam.getItemId() != DynamicObjectUtils.getPkValue(itemEntryDynObj, "itemid");
            if(!flag) {
                for (DynamicObject entryDynObj : entryColl) {
                    int index = entryDynObj.getInt("seq") - 1;
                    // Gifts, promotions, sub rows, rows with other items and the triggering row
                    // itself are left out, so each row is requested at most once.
                    if (entryDynObj.getBoolean("ispresent")
                            || entryDynObj.getBoolean("ispromotion")
                            || entryDynObj.getLong("combineparentid") > 0
                            || priceParam.getItemId() != DynamicObjectUtils.getPkValue(entryDynObj, "itemid")
                            || index == rowIndex) {
                        continue;
                    }
                    PriceFetchParam priceFetchParam = builderPriceFetchParam(index);
                    priceFetchParam.setGroupNo(groupNo);
                    paramsList.add(priceFetchParam);
                    rowIndexMap.put(index, priceFetchParam);
                }
            }
            // 获取价格
            Map<String, PriceFetchResult> resultList = PriceServiceUtil.batchGetItemPrice(paramsList);
            if (!CommonUtils.isNull(resultList)) {
                for (Map.Entry<Integer, PriceFetchParam> mapEntry : rowIndexMap.entrySet()) {
                    // Results are matched by each parameter's unique key. A row whose key has no
                    // result keeps its current price.
                    PriceFetchResult priceFetchResult = resultList.get(mapEntry.getValue().getParamUniKey());
                    if (priceFetchResult != null) {
                        // 根据价格结果设置售价
                        setTaxPriceByPriceFetchResult(priceFetchResult, mapEntry.getKey(), entryCount);
                    }
                }
            }
        } else {
            // 构建参数
            PriceFetchParam params = builderPriceFetchParam(rowIndex);
            // 获取价格
            PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
            // 根据价格结果设置售价
            setTaxPriceByPriceFetchResult(result, rowIndex, entryCount);
        }
    }

}
