package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.AuxptyHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.b2b.Auxpty;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/* *  * 销售订单 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    private DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {

        String selectFields = String.join(",", "id", "combitemid",
            getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"),
            getEntityFieldKey("itemdetail", "pricepercent"),
            getEntityFieldKey("itemdetail", "materialassist"));
        // Only combinations with status "C" and isonsell "1" are returned. There is one result row
        // per itemdetail line, so a combination with three sub-items returns three rows.
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));

        DynamicObjectCollection qryCombineItemDynColl =
            QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
        return qryCombineItemDynColl;
    }

    /**
     * Fills a present row from a promotion entry. The row is marked as taking part in the
     * promotion.
     */
    private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {

        setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
        setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"),
            rowIndex);
        setValue("qty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
        setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);
        setValue("isjoinpromotion", true, rowIndex);

    }
    
 // 填充组合物品字表
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId,
        long combinationId, int currentRowIndex) {
        // 父项物品行数据
        setValue("itemid", comParentItemId, currentRowIndex, false);
        setItemEntityFieldInfo(currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);

        setValue("combinationid", combinationId, currentRowIndex, false);
        setValue("qty", null, currentRowIndex, true);

        // 生成组合id
        DynamicObject combineEntryDynObj = BusinessDataServiceHelper.newDynamicObject(getModelName())
            .getDynamicObjectCollection("itementry").addNew();
        long genLongId = DB.genLongId(combineEntryDynObj.getDataEntityType().getAlias());
        combineEntryDynObj = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryDynObj.set("id", genLongId);

        // 是否赠品
        boolean isPresent = this.getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = this.getBooleanValue("ispromotion", currentRowIndex);
        boolean isJoinPromotion = this.getBooleanValue("isjoinpromotion", currentRowIndex);

        // 子物品数据
        currentRowIndex++;
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");

            setValue("itemid", subItemId, currentRowIndex, false);
            // Every sub-item row points back to the parent through the id generated above, so that
            // id must be set before this loop runs.
            setValue("combineparentid", genLongId, currentRowIndex, false);
            setValue("qty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex,
                false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);

            // 子物品行是否是赠品
            setValue("ispresent", isPresent, currentRowIndex, false);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            setValue("isjoinpromotion", isJoinPromotion, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);

            this.triggerChangeEvent = true;

            // The sub row's combinationid is set to the queried "id" column, while the parent row
            // holds combinationId.
            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);

            // auxptyid is set again after combineSubItemChange, so the value from the combination
            // is the one left on the row.
            long auxptyid = subItemDynObj.getLong("materialassist");
            if (auxptyid > 0) {
                BusinessDataServiceHelper.loadRefence(new Object[] {subItemDynObj},
                    subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex,
                    false);
                this.triggerChangeEvent = true;
            }

            currentRowIndex++;
        }
    }
    

    
    /**
     * 获取需要抵扣的销售订单行Id与其对应促销总抵扣金额的映射关系
     * @param promotionEntryColl 申请单中的促销明细分录集合
     * @return Map<Long, BigDecimal> key-销售订单行id，value-该销售订单行对应的总的促销抵扣金额
     */
    private Map<Long,BigDecimal> getPlaneDeductAmountMap(List<DynamicObject> promotionEntryColl){
        Map<Long,BigDecimal> planeDeductAmountMap = new HashMap<>(10);
        for(DynamicObject entryDynObj : promotionEntryColl) {
            long orderEntryId = entryDynObj.getLong("orderentryid");
            BigDecimal planeDeductAmount = entryDynObj.getBigDecimal("planedeductamount");
            // Rows with a zero or negative planned amount are ignored. Amounts for the same order
            // line are summed, so 10 and 5 give 15.
            if(planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                if(!planeDeductAmountMap.containsKey(orderEntryId)) {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmount);
                } else {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmountMap.get(orderEntryId).add(planeDeductAmount));
                }
            }
        }
        return planeDeductAmountMap;
    }

    /**
     * 根据促销抵扣类型获取需要抵扣的价格类型
     * @param discountType 促销抵扣类型
     * @param priceDiscount 需要抵扣的价格差价
     * @param planeDeductAmount 需要抵扣的促销抵扣金额
     * @return boolean[] index==0-是否选中促销抵扣；index==1-是否选中价格差价抵扣
     */
    private boolean [] getDiscountType(String discountType,BigDecimal priceDiscount,BigDecimal planeDeductAmount) {
        boolean []select = new boolean[2];
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = false;
        if(PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            // 促销优先
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = false;
        } else if(PromotionDiscounTypeEnum.PROMOTION_PRICEDISCOUNT.getValue().equals(discountType)) {
            // 促销与价格差价都抵扣
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = true;
        } else if(PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            // 客户优先
            if(priceDiscount.compareTo(planeDeductAmount) > 0) {
                // 价格优先
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;  
            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }
        } else if(PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            // 公司优先
            if(priceDiscount.compareTo(planeDeductAmount) < 0) {
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }
        }
        select[0] = isSelectPromotionDiscount;
        select[1] = isSelectPriceDiscount;
        return select;
    }
    
    /**
     * 根据计划促销抵扣金额获取实际促销抵扣金额
     */
    private void setActualDeductAmount(List<DynamicObject> promotionEntryColl,long entryId,BigDecimal promotionDiscount) {
        int size = promotionEntryColl.size();
        for(int i=0 ; i<size ; i++) {
            
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            //订单行匹配，剩余促销抵扣金额与已申请的促销抵扣金额都>0，才需要赋值
            if(orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0 && planeAmount.compareTo(BigDecimal.ZERO) > 0) {
                // Each matching promotion row gets the smaller of its planned amount and what is
                // left. Example: planned 30 and 50 with 60 available gives 30 and then 30. The
                // remainder then drops to -20, so later matching rows are skipped.
                BigDecimal actualAmount = planeAmount.compareTo(promotionDiscount) <= 0 ? planeAmount : promotionDiscount;
                getModel().setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq")-1);
                // The full planned amount is subtracted even when the row was capped, so the
                // remainder can go negative and end the allocation.
                promotionDiscount = promotionDiscount.subtract(planeAmount);
            }
        }
    }
    
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // Builds "entity.field alias". For example ("itemdetail", "qty") gives "itemdetail.qty
        // qty". This is why the query rows are read back as "qty", "item", "pricepercent" and
        // "materialassist".
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }
    
    
 // 组合子项物品变化事件
    private void combineSubItemChange(long combineItemId, int rowIndex) {
        setItemEntityFieldInfo(rowIndex);
        setValue("combinationid", combineItemId, rowIndex, false);
        this.triggerChangeEvent = true;
    }
    
    private long getAuxptyId(int index) {
        Object auxpty = this.getEntryF7PKValue("itementry", "auxptyid", index);
        // A missing auxiliary property is returned as 0.
        return auxpty == null ? 0 : (long) auxpty;
    }
    
    private long getItemId(int index) {
        return (long) this.getEntryF7PKValue("itementry", "itemid", index);
    }
    
    private long getUnitId(int index) {
        return (long) this.getEntryF7PKValue("itementry", "unit", index);
        
    }

    @SuppressWarnings("unused")
    private long getSupplyRelationId(int index) {
        return (long) this.getF7PKValue("supplierid");
    }
    
    private void setAuxptyValue(int index) {
        CardEntry cardEntry = (CardEntry)this.getControl("itementry");
        long auxptyId = getAuxptyId(index);
        // The label is written only when an id is set and a name is found for it.
        if(auxptyId != 0) {
            Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
            if(auxpty != null) {
                Map<String, Object> mapTextfield = new HashMap<>(1);
                Map<String, Object> labelField = new HashMap<>(1);
                labelField.put("text", auxpty.getAuxptyName());
                mapTextfield.put("auxpty_value", labelField);
                cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextfield);
            }
        }
    }

    /**
     * 设置界面控件的显隐和属性
     */
    private void setFiledEnableAndVisible() {
      setItemEntityFiledVisible();
      setFeildMustInputByInvoiceType();  
    }
    
   
    /**
     * 开票类型非空且不为2时，开票字段必录；否则不必录，且收票人和开票地址不可编辑
     */
    private void setFeildMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        boolean flag = (!kd.occ.ocbase.common.util.StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType));
        this.setMustInput("invoeicetakerid", flag);
        this.setMustInput("invoicephone", flag);
        this.setMustInput("invoiceaddress", flag);
        // Only the taker and address become read-only. The phone stays editable.
        this.getView().setEnable(flag,new String[] {"invoeicetakerid","invoiceaddress" });

    }
    
    /**
     * 获取单据上的订货渠道ID
     */
    private long getOrderChannelId() {
        return (long) this.getF7PKValue("orderchannelid");
    }
    
    /**
     * 获取单据上的销售组织ID
     */
    private long getSaleOrgId() {
        return (long) this.getF7PKValue("saleorgid");
    }
    
    /**
     * 添加收款抵销分录数据，并更新各分录的应用金额
     */
    private void createRecEntityAndUseAmount() {
        createRecEntityNewEntryRow();
        setUseAmountByRecEntity();
    }
    
    /**
     * 添加尚未存在于分录中的收款抵销类型的收款抵销分录数据
     */
    private void createRecEntityNewEntryRow() {
        // 收款抵销类型集合
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        if(CommonUtils.isNull(offsetDynObjColl)) {
            return;
        }
        
        // 已有的收款抵销分录集合
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // Offset types already present in the entry are collected so that each type appears at
        // most once.
        Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "receiptoffsetid")).collect(Collectors.toSet());
        
        // 刨除已存在于收款分录中的收款抵销类型
       List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream().filter(obj -> !offsetIdSet.contains(obj.getLong("id")))
               .collect(Collectors.toList());
        
       // Nothing is added when every offset type already has a row.
       if(CommonUtils.isNull(offsetDynObjList)) {
           return;
       }
        
       int [] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjList.size());
       int index = 0;
       // triggerChangeEvent stays false while the new rows are filled. It is then set to true, not
       // restored to its earlier value.
       this.triggerChangeEvent = false;
       for(DynamicObject offsetDynObj : offsetDynObjList) {
           int rowIndex = addRowIndexs[index];
           setValue("receiptoffset", offsetDynObj.getLong("id"),rowIndex);
           setValue("accounttype", offsetDynObj.getLong("moneyaccountid"),rowIndex);
           setValue("isshareoffset", offsetDynObj.getLong("isshareoffset"),rowIndex);
           index ++;
       }
       this.triggerChangeEvent = true;
    }
    
 
    /**
     * 根据收款抵销金额分录，更新各个收款类型的可抵销项目金额
     */
    @SuppressWarnings({ "unchecked" })
    private void setUseAmountByRecEntity() {
        // 如果没有收款抵销分录,直接退出
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // With no offset rows there is nothing to recalculate.
        if(CommonUtils.isNull(recEntryColl)) {
            return;
        }
        
        // 按销售订单分录逐行重算收款抵销金额
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        for(DynamicObject entryDynObj : itemEntryColl) {
            // seq is 1-based, so seq-1 gives the row index. Each call recalculates every offset
            // row, so this runs once per item row.
            calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq")-1);
        }

    }

    private void calculateRecBillAmount(String key, int index) {
        switch (key) {
        case "orderlinetypeid":
        case "qty":
        case "price":
        case "taxprice":
        case "pricediscount":
        case "promotiondiscount":
            // A negative index skips the row-level updates, but the offset amounts below are still
            // recalculated.
            if (index < 0) {
                break;
                
            }
        
            boolean autoEdit = this.getBooleanValue("autoedititementry");
            // When autoedititementry is off, a line type change can set ispresent. It never clears
            // it.
            if("orderlinetypeid".equals(key) && !autoEdit) {
                long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", index));
                // 行类型是免费赠品
                if (1275450424601722880L == orderLineTypeId) {
                    setValue("ispresent", true, index);
                }
            }

            boolean isPresent = this.getBooleanValue("ispresent", index);
            // standardprice follows actualtaxprice only on rows that are not presents.
            if (!isPresent) {
                setValue("standardprice", this.getValue("actualtaxprice", index), index);
            }
            break;
        // These keys skip the row-level updates and go straight to recalculating the offset
        // amounts.
        case "settlecurrencyid":
        case "settleorgid":
            break;
        // Any other key changes nothing.
        default:
            return;

        }
        
        // 录入行发生变化的联动数据处理
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // The rows are copied into a list so the loops below work over a snapshot while values are
        // set.
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
        
        
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        // 1、按行类型的资金账户ID，分组订单分录
        Map<Long, List<DynamicObject>> orderLindeTypeMap = itemEntryColl.stream().filter(dynObj -> "1"
            .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
            .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(
                (DynamicObject)dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));

        // 遍历分录行
        for (DynamicObject recEntryDynObj : recEntryList) {
            // All offset rows are cleared first. An account that no longer has matching item rows
            // ends with empty amounts and isenough false.
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            // 应用金额
            setValue("billamount", null, rowIndex);
            // 本次使用金额
            setValue("usedamount", null, rowIndex);
            // 提示信息
            setValue("tipmsg", null, rowIndex);
            // 是否充足
            setValue("isenough", Boolean.FALSE, rowIndex);
        }

     // 遍历按资金账户ID分组的分录
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLindeTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {
                continue;
            }

            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // Rows for which isCombEntry is true on their item are left out of the sum. Example:
            // two counted rows with taxamount 100 and 50 on one account give a billamount of 150.
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream()
                .filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
                .map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // 在收款抵销分录中查找对应资金账户的分录，写入金额
            List<DynamicObject> recEntryDynObjList = recEntryList.stream()
                .filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttype") == accountId)
                .collect(Collectors.toList());

            if (CommonUtils.isNull(recEntryDynObjList)) {
                continue;
            }

            // 赋值收款抵销分录
            DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            // 已使用金额
            setValue("usedamount", null, rowIndex);
            // 应用金额
            setValue("billamount", sumTaxAmount, rowIndex);

        }

        // Editability is refreshed for every offset row after the amounts change.
        setRecentryentityEnable(recEntryColl);
    }
    
    /**
     * 设置收款抵销分录列的可编辑性
     * 1、收款抵销类型为2、资金账户被抵销类型为1的行类型使用或资金账户支持物品时，收款抵销列不可编辑
     * 2、本次使用列仅在参数收款使用方式为1、收款抵销列可编辑且非自动使用时可编辑
     * @param rowIndex 收款抵销分录行号
     */
     private void setRecentryentityEnable(int rowIndex) {
         
         // 抵销类型为1的行类型对应的资金账户
         DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
         List<Long> itemEntryList = itemEntryColl.stream().filter(
                 dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
                 ).map(dynObj -> 
                 DynamicObjectUtils.getPkValue((DynamicObject)dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")).collect(Collectors.toList());
         
         // 收款抵销的类型
        String type = DynamicObjectUtils.getString(this.getF7Value("receiptoffset", rowIndex), "type");
        DynamicObject accountDynObj = this.getF7Value("accounttype", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        
         
         Boolean isEnable = true;
         // 设置使用收款抵销类型是否可编辑
         if("2".equals(type) ||itemEntryList.contains(accountId) || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem") ) {
             isEnable = false;
         }
         getView().setEnable(isEnable, rowIndex, "receiptoffset");
         
         // 设置使用金额是否可编辑
         String recUseTypeStr = CustomerParamsUtil.getRecUseType(getF7PKValue("saleorgid"));
         boolean flag = "1".equals(recUseTypeStr);
         boolean isManuleUse = !DynamicObjectUtils.getBoolean(this.getF7Value("receiptoffset", rowIndex), "isautouse");
         this.getView().setEnable(flag&&isEnable&&isManuleUse, rowIndex, "usedamount");
         
         // The background colour follows the same rule as editability.
         this.setCellBackColor("recentryentity", "usedamount", rowIndex, flag&&isEnable&&isManuleUse?"#ffffff":"#f2f2f2");

     }
     
     /**
      * 逐行设置收款抵销分录列的可编辑性
      * @param recEntryColl 收款抵销分录集合
      */
     private void setRecentryentityEnable(DynamicObjectCollection recEntryColl) {
         for(DynamicObject recEntryDynObj : recEntryColl) {
             setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
         }
     }
     
     /**
      * 本次使用金额改变
      * @param oldValue 改变前的值
      * @param rowIndex 收款抵销分录行号
      */
     private void usedAmountChange( Object oldValue, int rowIndex) {

         DynamicObject receiptOffsetDynObj = (DynamicObject)this.getEntryF7Value("recentryentity", "receiptoffset", rowIndex);
         // With no offset type selected, typeStr stays empty. That counts as not "3", so the
         // negative check applies.
         String typeStr = "";
         if(receiptOffsetDynObj != null){
             typeStr = receiptOffsetDynObj.getString("type");
         }
         
         // 收款抵销类型为非手工调整时,本次使用金额不能小于0
         if(!"3".equals(typeStr)){
             BigDecimal usedAmount = (BigDecimal) this.getValue("usedamount", rowIndex);
             if(usedAmount.compareTo(BigDecimal.ZERO) < 0) {
                 // The old value is put back and the later checks and total recalculation are
                 // skipped.
                 this.setValue("usedamount", oldValue, rowIndex, false);
                 this.getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。", "SaleOrderEdit_9", "occ-ocbsoc-formplugin"));
                 return;
             }
         }
         
         // 中台使用可用余额时，本次使用金额小于等于可用余额
         boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
         // The available balance limit applies only when the rebate parameter is on and the offset
         // type is "1".
         if(isuserebateamount && "1".equals(typeStr)) {
             BigDecimal usedAmount = (BigDecimal) this.getValue("usedamount", rowIndex);
             BigDecimal availableBalanceAmount = (BigDecimal) this.getValue("availablebalance", rowIndex);
             if(usedAmount.compareTo(availableBalanceAmount) > 0 ) {
                 this.setValue("usedamount", oldValue, rowIndex, false);
                 this.getView().showTipNotification(ResManager.loadKDString("本次抵扣金额不能大于当前可用余额。", "SaleOrderEdit_10", "occ-ocbsoc-formplugin"));
                 return;
             }
         }
                
         // The unreceived total is recalculated only after both checks pass.
         calcualteSumUnRecAmount();
     }
}
