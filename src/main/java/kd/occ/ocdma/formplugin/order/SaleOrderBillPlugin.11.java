package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * B2B前端订单界面插件
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    
    /**
     * 根据取价结果设置含税单价、折扣率
     * @param priceFetchResult 价格信息对象
     * @param rowIndex 行号
     * @param entryCount 分录行数
     */
    public void setTaxPriceByPriceFetchResult(PriceFetchResult priceFetchResult, int rowIndex, int entryCount) {
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrencyid");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");
        // An index outside the item entries returns without changing anything.
        DynamicObject item = (rowIndex >= 0 && rowIndex < itemList.size()) ? (DynamicObject) itemList.get(rowIndex) : null;
        if (item == null) {
            return;
        }
        boolean isPresent = item.getBoolean("ispresent");      //是否赠品
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        // A zero or missing quantity is passed to the price lookup as one. The row's own qty field
        // is left unchanged.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);   
        // 先清空折扣率
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null, rowIndex);
        // A gift keeps the fetched tax price only as its standard price and gets zero as both
        // lowest price and tax price. It returns before the policy price, sub-item split and
        // amount recalculation, and triggerChangeEvent stays unchanged.
        if (isPresent) {
            this.setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
            this.setValue("lowestprice", BigDecimal.ZERO, rowIndex);
            this.setValue("taxprice", BigDecimal.ZERO, rowIndex);
            return;
        } else {
            this.setValue("lowestprice", priceFetchResult.getLowestPrice(), rowIndex);
        }
        this.getModel().setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        this.getModel().setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
        this.getModel().setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);
        // The policy price is applied before the discount is passed to sub-items and before
        // amounts are recalculated, so both use the final price.
        setTaxPriceByPolicy(priceFetchResult, rowIndex, entryCount);
        this.setCombineSubItemField("pricediscount", rowIndex);
        this.setItemAmount(rowIndex);
        triggerChangeEvent = true;
    }
    
    /**
     * 套装设置字段值
     * @param fieldkey 字段标识
     * @param rowIndex 行号
     */
    private void setCombineSubItemField(String fieldkey, int rowIndex) {
        int amountPrecision = getAmtPrecision();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        DynamicObject item = (rowIndex >= 0 && rowIndex < entryColl.size()) ? (DynamicObject) entryColl.get(rowIndex) : null;
        if (item == null) {
            return;
        }
        long entryId = item.getLong("id");
        // Sub-items refer to their parent by combineparentid, so a row whose id is 0 cannot have
        // sub-items to update.
        if (entryId == 0) {
            return;
        }
        switch (fieldkey) {
            case "saleattrid":             // 销售方式
            case "operationmodeid":        // 活动
            case "stocktype":              // 库存类型
            case "taxrateid":              // 税率
            case "entryrequestdate":       // 要货日期
            case "entryreceivechannelid":  // 收货渠道
            case "entryreceiveaddressid":  // 单据收货地址
            case "ispresent":              // 是否赠品
            case "orderlinetypeid":        // 订单行类型
            case "channelwarehouseid":     // 执行仓库
            case "ispromotion":            // 是否促销商品
            case "isjoinpromotion":        // 是否参与促销
                // Only the rows after rowIndex are scanned, so a sub-item listed before its parent
                // is not updated by this branch.
                int index = 1;
                int count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = (DynamicObject) entryColl.get(index);
                    if (entryDynObj != null && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        this.setValue(fieldkey, item.get(fieldkey), index);
                    }
                }
                break;
            case "pricediscount":          // 折扣率
            case "approveqty":             // 批准数量
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            case "promotiondiscount":      // 促销折扣
                this.setSubItemPromotionDiscount(entryColl, entryId, rowIndex);
                break;
            case "taxprice":               // 含税单价
                count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = (DynamicObject) entryColl.get(index);
                    if (entryDynObj != null && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        BigDecimal taxPrice = item.getBigDecimal("taxprice");
                        BigDecimal pricePercent = entryDynObj.getBigDecimal("pricepercent");
                        BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                        // Sub-item tax price = parent tax price * pricePercent / 100 / sub-item
                        // quantity, rounded half-up to the amount precision. For example, 200 * 30
                        // / 100 / 2 gives 30.00. A zero sub-item quantity gives 0.
                        BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO 
                                : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED))
                                          .divide(subItemQty, amountPrecision, BigDecimal.ROUND_HALF_UP);
                        this.setValue("taxprice", subTaxPrice, index);
                    }
                }
                // The discounts are split again after the sub-item prices change, because the
                // split order depends on those prices.
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            default:
                break;
        }
    }
    
    /**
     * 根据收款记录分录组装付款分录
     */
    private void paymentInfoChange() {
        DynamicObjectCollection recEntryEntity = this.getModel().getEntryEntity("recentryentity");
        // Only receipt rows with a positive used amount are carried over, and rows of the one
        // excluded account type are always dropped.
        List<DynamicObject> recFilteredEntryEntity = recEntryEntity.stream().filter(k -> k.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) > 0).filter(k -> ((Long)k.getDynamicObject("accounttype").getPkValue()).longValue() != 1176015964144286720L).collect(Collectors.toList());
        // The payment entry is rebuilt from scratch each time, so it is left empty when no receipt
        // row qualifies.
        this.getModel().deleteEntryData("paymententryentity");
        if (recFilteredEntryEntity.size() > 0) {
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("paymententryentity", recFilteredEntryEntity.size());
            int index = 0;
            for (DynamicObject dynamicObject : recFilteredEntryEntity)
            {
                // The new row indexes line up one-to-one with the filtered receipt rows.
                int rowIndex = addRowIndexs[index];
                this.setValue("usedamount_p", dynamicObject.get("usedamount"), rowIndex);
                this.setValue("accounttypeid_p", dynamicObject.get("accounttype"), rowIndex);
                index++;
            }
        }
    }
    
    /**
     * 初始化付款信息分录
     */
    private void initRecEntryEntity() {
        this.setUseAmountByRecEntity();                                     // 设置使用金额
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        // 逐行设置付款信息行的可用状态
        for (DynamicObject recEntryDynObj : recEntityColl) {
            // seq is 1-based, so the row index is seq - 1.
            this.setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
        // The rebate account figures are loaded only when receipt rows exist, before the per-row
        // amount messages that follow.
        if (!CommonUtils.isNull(recEntityColl)) {
            getRebateAccountAmountInfo("orderchannelid", 0);
            for (DynamicObject recEntryDynObj : recEntityColl) {
                int index = recEntryDynObj.getInt("seq") - 1;
                setTipMsgByBillAmount(index);
            }
        }
    }
    
    /**
     * 设置是否揉价
     * @param rowIndex 当前行
     * @param newEntry 当前行数据
     */
    private void setIsKneadPrice(int rowIndex, DynamicObject newEntry) {
        boolean param_isKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = getF7Value("itemid", rowIndex);
        // Knead pricing is set only when both the sales-org parameter and the item's own flag are
        // true.
        boolean isKneadPrice = param_isKneadPrice && DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        newEntry.set("iskneadprice", isKneadPrice);
    }
    
    /**
     * 设置订单行类型字段是否可用
     */
    private void setOrderLineTypeEnable() {
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        if (!CommonUtils.isNull(itemEntryColl)) {
            List<Long> idList = itemEntryColl.stream()
                                             .map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid"))
                                             .collect(Collectors.toList());
            // This matches line types whose money account is an incentive account supporting
            // items. Rows using such a type have orderlinetypeid locked.
            QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"), 
                                          new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "1"));
            filter = filter.and(new QFilter("id","in", idList));
            DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", filter.toArray());
            List<Integer> rowIndexList = itemEntryColl.stream()
                                                      .map(dynObj -> dynObj.getInt("seq") - 1)
                                                      .collect(Collectors.toList());
            if (!CommonUtils.isNull(dynColl)) {
                List<Long> lineTypeIdList = dynColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
                List<Integer> indexList = itemEntryColl.stream()
                                                       .filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj,"orderlinetypeid")))
                                                       .map(dynObj -> dynObj.getInt("seq") - 1)
                                                       .collect(Collectors.toList());
                setOrderLineTypeEnable(indexList, Boolean.FALSE);
                // Every row not locked above is enabled. When no line type matches, all rows are
                // enabled.
                rowIndexList.removeAll(indexList);
            } 
            setOrderLineTypeEnable(rowIndexList, Boolean.TRUE);
        }
    }
    
    /**
     * 设置指定行的订单行类型字段是否可用
     */
    private void setOrderLineTypeEnable(List<Integer> rowIndexList, Boolean isEnable) {
        for (Integer rowIndex : rowIndexList) {
            this.getView().setEnable(isEnable, rowIndex, new String[]{"orderlinetypeid"});
        }
    }
    
    /**
     * 是否赠品设置单价
     * 赠品：修改订单行类型字段值、不含税单价/含税单价、折扣率字段状态
     * @param rowIndex 行号
     */
    private void setPriceByPresent(int rowIndex) {
        boolean isPresent = (Boolean) this.getModel().getValue("ispresent", rowIndex);
        boolean isTax = (Boolean) this.getValue("istax");
        if (isTax) {
            if (isPresent) {
                this.setValue("pricediscount", null, rowIndex);
                this.setValue("oldpricediscount", null, rowIndex);
                this.setValue("taxprice", null, rowIndex);
                this.setUnEnable(rowIndex, new String[]{"taxprice", "pricediscount"});
            } else {
                this.setEnable(rowIndex, new String[]{"taxprice", "pricediscount"});
            }
        } else {
            if (isPresent) {
                this.setValue("pricediscount", null, rowIndex);
                this.setValue("oldpricediscount", null, rowIndex);
                this.setValue("price", null, rowIndex);
                this.setUnEnable(rowIndex, new String[]{"price", "pricediscount"});
            } else {
                this.setEnable(rowIndex, new String[]{"price", "pricediscount"});
            }
        }
        // A gift row always gets the fixed gift line type. Any other row gets the default line
        // type.
        long orderLindeType = isPresent ? 1275450424601722880L : this.getOrderlinetypeId();    // 取默认订单行类型
        this.setValue("orderlinetypeid", orderLindeType, rowIndex);
    }
    
    /**
     * 当null值时自动转换成0
     * @param value 需要取值的字段
     * @return 转换后的值
     */
    protected BigDecimal getNullToZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Any value other than null or a BigDecimal throws ClassCastException.
        return (BigDecimal) value;
    }
    
    /**
     * 设置选中赠品促销方案分录的赠送数量、赠送金额和处理状态
     * @param jsonArray json数据
     * @param promotionEntryColl  促销方案分录集合
     * @return 选中的促销方案分录ID集合
     */
    private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
        Set<Long> selectPromEntryIdSet = new HashSet<Long>(10);
        // Each JSON element is matched to promotion entries by promotionentryid. JSON elements
        // with no matching entry are ignored. The matched values are written both to the in-memory
        // entry and through the model, which keeps the two in step. For a repeated id, the later
        // JSON element wins, and the returned set holds the id once.
        for (Object object : jsonArray) {
            JSONObject jsonObj = (JSONObject) object;
            for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
                // 促销方案分录ID
                long promEntryId = promotionEntryDynObj.getLong("id");
                if (promEntryId == jsonObj.getLongValue("promotionentryid")) {
                    int rowIndex = promotionEntryDynObj.getInt("seq") - 1;
                    promotionEntryDynObj.set("presentqty", jsonObj.get("presentqty"));
                    this.setValue("presentqty", jsonObj.get("presentqty"), rowIndex);
                    promotionEntryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
                    this.setValue("presentsumamount", jsonObj.get("presentsumamount"), rowIndex);
                    promotionEntryDynObj.set("processstatus", "1");
                    this.setValue("processstatus", "1", rowIndex);
                    selectPromEntryIdSet.add(promEntryId);
                }
            }
        }
        return selectPromEntryIdSet;
    }
    
    /**
     * 删除未选中的赠品分录，以及同组中已无赠品的分录，并重排后续行号
     * @param promotionEntryColl 促销方案分录集合
     * @param selectPromEntryIdSet 选中赠品促销方案分录ID
     */
    private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl,
            Set<Long> selectPromEntryIdSet) {
        Set<Integer> deleteIndexSet = new HashSet<Integer>(10);
        Set<String> promotionGroupNoSet = new HashSet<String>(10);
        for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
            // Only gift rows that are offered for selection and were not chosen are removed.
            // Clearing promotionispresent here is required, because the group check below counts
            // remaining gifts by this flag.
            if (promotionEntryDynObj.getBoolean("promotionispresent")
                    && promotionEntryDynObj.getBoolean("selectpresent")) {
                if (!selectPromEntryIdSet.contains(promotionEntryDynObj.getLong("id"))) {
                    deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                    promotionGroupNoSet.add(getPromotionGroupNoKey(promotionEntryDynObj));
                    promotionEntryDynObj.set("promotionispresent", false);
                }
            }
        }
        Map<String, List<DynamicObject>> promotionEntryMap = promotionEntryColl.stream()
                                                                               .collect(Collectors.groupingBy(obj -> getPromotionGroupNoKey(obj)));
        for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
            if (promotionGroupNoSet.contains(entry.getKey())) {
                List<DynamicObject> promotionDynObjList = entry.getValue();
                List<DynamicObject> presentDynObjList = promotionDynObjList.stream()
                                                                           .filter(obj -> obj.getBoolean("promotionispresent"))
                                                                           .collect(Collectors.toList());
                // When a touched group has no gift row left, every row of that group is deleted,
                // including its non-gift rows.
                if (CommonUtils.isNull(presentDynObjList)) {
                    for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
                        deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                    }
                }
            }
        }
        if (!CommonUtils.isNull(deleteIndexSet)) {
            // The indexes come from a HashSet, so they reach deleteEntryRows in no particular
            // order.
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
            // The collection is reloaded after the delete and seq is renumbered from 1, because
            // other code maps a row to seq - 1.
            promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
            int seq = 1;
            for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
                promotionEntryDynObj.set("seq", seq);
                seq++;
            }
        }
    }
    
    /**
     * 获取促销方案分录组ID
     *
     * @param promotionEntryDynObj
     *            促销方案分录动态实体
     * @return 组标识
     */
    private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
        // The key is policy id, group number and result seq joined with "_", for example
        // "101_5_2". Rows with the same key form one group.
        return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid") + "_"
                + DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_"
                + promotionEntryDynObj.getInt("resultseq");
    }
    
    /**
     * 写入新的订单信息
     * @param newEntry 原始新增行数据
     * @param entryName 分录标识
     * @param fieldName 字段名称
     * @param rowIndex 行号
     */
    private void setNewEntry(DynamicObject newEntry, String entryName, String fieldName, int rowIndex) {
        Object entryF7PKValue = this.getEntryF7PKValue(entryName, fieldName, rowIndex);
        // An empty F7 value is stored as id 0.
        long id = entryF7PKValue == null ? 0 : (long) entryF7PKValue;
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, fieldName, id);
    }
    
    /**
     * 获取订单商品信息中当前行ID
     * @param rowIndex 行号
     * @return 订单商品行的ID
     */
    private long getCombineParentId(int rowIndex) {
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        // ID
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        return entryId;
    }
    
    /**
     * 设置子项折扣率：按子项分摊主项折扣率
     * @param entryColl 订单商品集合
     * @param combineParentId 组合主项ID
     * @param rowIndex 行号
     */
    private  void setSubItemPriceDiscount(DynamicObjectCollection entryColl, long combineParentId,  int rowIndex) {
        if (combineParentId > 0) {
            DynamicObject item = (DynamicObject) entryColl.get(rowIndex);
            if (item == null) {
                return;
            }
            BigDecimal priceDiscount = item.getBigDecimal("pricediscount");
            // 子项折扣率累计值
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            // Sub-items are found by combineparentid across the whole collection, not only in the
            // rows after the parent.
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj1 -> combineParentId == DynamicObjectUtils.getLong(entryDynObj1, "combineparentid"))
                                     .collect(Collectors.toList());
            int count = 1;
            // 将套装子项按含税单价从小到大进行排序
            subEntryDynObjList = subEntryDynObjList.stream()
                                                   .sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice")))
                                                   .collect(Collectors.toList());
            for (DynamicObject entryDynObj: subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // The last sub-item gets the parent discount minus the sum of the earlier shares,
                // so the shares add up exactly to the parent discount before the per-unit
                // division. For example, a parent of 10 split 3.33 and 3.33 leaves 3.34 for the
                // last row.
                if (count == subEntryDynObjList.size()) {
                    // 如果是最后一行，则计算出来的的折扣率=主项折扣率-子项折扣率累计
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    // 否则按子项分摊计算
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                // Each share is divided by the sub-item quantity at scale 10. The shares then sum
                // to the parent discount only when weighted by quantity. A zero sub-item quantity
                // yields a zero discount.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                this.setValue("pricediscount", subPriceDiscount, index);
                count = count + 1;
            }
        }
    }
    
    
    /**
     * 设置子项促销折扣：按子项分摊主项促销折扣
     * @param entryColl 订单商品集合
     * @param combineParentId 组合主项ID
     * @param rowIndex 行号
     */
    private  void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId,  int rowIndex) {
        if (combineParentId > 0) {
            DynamicObject item = (DynamicObject) entryColl.get(rowIndex);
            if (item == null) {
                return;
            }
            BigDecimal promotionDiscount = item.getBigDecimal("promotiondiscount");
            // 子项促销折扣累计值
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            int amountPrecision = getAmtPrecision();
            // Unlike the price-discount split, this keeps collection order, so the last sub-item
            // in row order absorbs the rounding remainder. The share is not divided by the
            // sub-item quantity.
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj1 -> combineParentId == DynamicObjectUtils.getLong(entryDynObj1, "combineparentid"))
                                     .collect(Collectors.toList());
            int count = 1;
            for (DynamicObject entryDynObj: subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPromotionDiscount;
                if (count == subEntryDynObjList.size()) {
                    // 如果是最后一行，则子项促销折扣=主项促销折扣-子项促销折扣累计
                    subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
                } else {
                    // 否则按子项分摊计算
                    subPromotionDiscount = getSubItemAmount(entryColl, promotionDiscount, combineParentId, index, amountPrecision);
                    sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
                }
                this.setValue("promotiondiscount", subPromotionDiscount, index);
                count = count + 1;
            }
        }
    }
    
    /**
     * 判断是否需要提示取消促销匹配，并记录修改前后的值
     */
    private boolean cancelMatchPromotion(String fieldkey, Object oldvalue, Object newvalue, int rowIndex) {
        boolean autoCancel = this.getBooleanValue("autoedititementry");
        Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
        // A confirmation is asked for only when promotions have been matched, which is shown by an
        // update time being set, and automatic editing is not already on.
        if (!autoCancel && promotionUpateTime != null) {
            String customValue = null;
            String newCustomValue = null;
            switch (fieldkey) {
                case "ispresent":             //是否赠品
                case "reqqty":                //申请数量(成交单位)
                case "assistreqqty":          //申请数量(辅助单位)
                case "qty":                   //数量(基本单位)
                case "approveassistqty":      //批准数量(辅助单位)
                case "taxprice":              //含税单价
                case "price":                 //未含税单价
                case "pricediscount":         //单价折扣率
                    // Old and new values are turned into strings for the confirmation key. Dates
                    // use "yyyy-MM-dd HH:mm:ss" and F7 values use their primary key.
                    customValue = oldvalue != null ? oldvalue.toString() : null;
                    newCustomValue = newvalue != null ? newvalue.toString() : null;
                    isShowConfirm = true;
                    break;
                case "orderdate":
                    customValue = oldvalue != null ? DateUtil.getDateFormat(((Date) oldvalue), "yyyy-MM-dd HH:mm:ss")
                                                           : null;
                    newCustomValue = newvalue != null ? DateUtil.getDateFormat((Date) newvalue, "yyyy-MM-dd HH:mm:ss")
                                                              : null;
                    isShowConfirm = true;
                    break;
                case "itemid":                //商品ID
                case "auxptyid":              //辅助属性
                case "unit":                  //成交单位ID
                case "settlecurrencyid":      //结算币别ID
                case "stocktype":             //库存类别
                case "saleattrid":            //销售属性
                    customValue = oldvalue != null ? ((DynamicObject)oldvalue).getPkValue().toString()
                                                          : null;
                    newCustomValue = newvalue != null ? ((DynamicObject)newvalue).getPkValue().toString()
                                                             : null;
                    isShowConfirm = true;
                default:
                    break;
            }
            if (isShowConfirm) {
                // 调用弹窗提醒用户是否修改
                showCancelmatchPromotionConfirm(kd.occ.ocbase.common.util.StringUtils.join("_",
                        new Object[]{fieldkey, Integer.valueOf(rowIndex), customValue, newCustomValue}));
                // 设置自动编辑订单商品为 True
                this.setValue("autoedititementry", true);
            }
        }
        return isShowConfirm;
    }
}
