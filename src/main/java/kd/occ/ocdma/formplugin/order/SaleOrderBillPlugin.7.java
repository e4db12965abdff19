package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForMobile;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 销售订单 移动单据
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    private void buildItemEntryData(DynamicObject order) {

        IDataModel model = this.getModel();
        // 订单明细
        DynamicObjectCollection newEntries = order.getDynamicObjectCollection("itementry");
        // Every change to newEntries below, including the amount pass after loadRefence, stays
        // inside this beginInit bracket until endInit at the end of the method.
        newEntries.beginInit();
        DynamicObjectCollection modelEntries =  model.getEntryEntity("itementry");
        // With no rows on screen, all saved rows are dropped and the order is left with an empty
        // item entry.
        if(modelEntries==null ||modelEntries.isEmpty()){
            newEntries.clear();
        }else {
            // 原订单行 OrderEntry DB中的行数据
            HashMap<Long, DynamicObject> entryMap = this.initNewOrderRow(newEntries,modelEntries);
            // 新订单行 modelEntries
            for(int rowIndex=0;rowIndex<modelEntries.size();rowIndex++) {
                DynamicObject modelEntry = modelEntries.get(rowIndex);
                long eId = modelEntry.getLong("entryid");
                DynamicObject newEntry;
                // A fresh row is added when the bill is new, when the screen row has no entryid,
                // or when initNewOrderRow did not keep that id; otherwise the saved row is reused
                // and keeps its primary key.
                if(isAddNew()||eId==0 || entryMap.get(eId)==null) {
                    newEntry = newEntries.addNew();
                }else {
                    newEntry = entryMap.get(eId);
                }
                // On a new bill, a screen row that already carries an id (such as a combined-item
                // parent given a global id on selection) keeps that id, so child rows pointing to
                // it through combineparentid stay linked.
                if(eId!=0&& isAddNew()) {
                    newEntry.set("id",eId);
                }
                this.setNewEntry(newEntry,"itementry","combinationid",rowIndex);
                newEntry.set("combinationid",modelEntry.get("combinationid"));
                newEntry.set("combineparentid",modelEntry.get("combineparentid"));
                newEntry.set("pricepercent",modelEntry.get("pricepercent"));
                newEntry.set("subitemqty",modelEntry.get("subitemqty"));
                newEntry.set("saleattrid",null);
                newEntry.set("stocktype",null);
                // 订单明细序号
                newEntry.set("seq",rowIndex+1);
                DynamicObject itemDynObj = modelEntry.getDynamicObject("itemid");

                // Every row must have an item; a null key would fail on this unboxing cast.
                long itemId = (long) getEntryF7PKValue("itementry", "itemid", rowIndex);

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"itemid",itemId);

                // 促销商品
                newEntry.set("ispresent",modelEntry.get("ispresent"));
                newEntry.set("ispromotion",modelEntry.get("ispromotion"));
                newEntry.set("isjoinpromotion",modelEntry.get("isjoinpromotion"));

                // 物料及辅助属性
                Object materialObject = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
                // A row without material is written with key 0, and that 0 is also passed to the
                // unit conversions below.
                long materialId = materialObject == null ? 0L : (long) materialObject;
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"materialid",materialId);

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"auxptyid",this.getAuxptyId(rowIndex));

                // 填充单位
                long unitId = (long) this.getEntryF7PKValue("itementry", "unit", rowIndex);
                // The unit key is cast straight to long, so the unit must be filled; the auxiliary
                // unit may be empty and then stays 0.
                long auxUnitId = 0;
                Object auxUnit = this.getEntryF7PKValue("itementry", "auxunit", rowIndex);
                if (auxUnit != null) {
                    auxUnitId = CommonUtils.stringToLong(auxUnit);
                }

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"unit",unitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"assistunitid",auxUnitId);
                long baseUnitId = 0;
                long assistUnitId = 0;
                // Base and assist unit ids come from the item as loaded on the screen row; with no
                // item object both stay 0 and the conversions below are skipped.
                if (itemDynObj != null) {
                    DynamicObject baseUnit = itemDynObj.getDynamicObject("baseunit");
                    DynamicObject assistUnit = itemDynObj.getDynamicObject("assistunit");
                    baseUnitId = baseUnit != null ? baseUnit.getLong("id") : 0L;
                    assistUnitId = assistUnit != null ? assistUnit.getLong("id") : 0L;
                }
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"baseunit",baseUnitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"assistunitid",assistUnitId);
                // 填充数量

                newEntry.set("reqqty", modelEntry.get("qty"));
                newEntry.set("approveqty", modelEntry.get("qty"));
                newEntry.set("assistreqqty", modelEntry.get("auxqty"));
                newEntry.set("approveassistqty", modelEntry.get("auxqty"));
                BigDecimal alterQty = modelEntry.getBigDecimal("qty");
                BigDecimal qty = modelEntry.getBigDecimal("qty");
                BigDecimal alterBaseQty = BigDecimal.ZERO;
                BigDecimal baseQty = BigDecimal.ZERO;
                // Conversion runs only when both the row unit and the base unit are known.
                if (unitId != 0L && baseUnitId != 0L) {
                    alterBaseQty = SaleOrderHelper.unitConvert(alterQty, baseUnitId, unitId, materialId);
                    baseQty = SaleOrderHelper.unitConvert(qty, baseUnitId, unitId, materialId);
                }

                // A zero conversion result falls back to the entered quantity, e.g. qty 3 with no
                // base unit gives reqbaseqty 3.
                newEntry.set("reqbaseqty", alterBaseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : alterBaseQty);
                newEntry.set("approvebaseqty", baseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : baseQty);

                // 数量和辅助数量要根据主辅单位进行转换
                BigDecimal alterAssistQty = BigDecimal.ZERO;
                BigDecimal assistQty = BigDecimal.ZERO;
                // Unlike the base quantity, the assist quantities have no fallback and stay 0 when
                // either unit is missing.
                if (unitId != 0L && assistUnitId != 0L) {
                    alterAssistQty = SaleOrderHelper.unitConvert(alterQty, assistUnitId, unitId, materialId);
                    assistQty = SaleOrderHelper.unitConvert(qty, assistUnitId, unitId, materialId);
                }
                newEntry.set("assistreqqty", alterAssistQty);
                newEntry.set("approveassistqty", assistQty);

                //填充含税单价和最低售价
                newEntry.set("taxprice",modelEntry.get("taxprice"));
                newEntry.set("lowestprice",modelEntry.get("lowestprice"));
                Object taxrateObject = this.getEntryF7PKValue("itementry","taxrateid",rowIndex);
                if (taxrateObject != null){
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"taxrateid",(long)taxrateObject);
                }
                newEntry.set("taxrate",modelEntry.get("taxrate"));

                newEntry.set("pricediscount",modelEntry.get("pricediscount"));
                newEntry.set("oldpricediscount",modelEntry.get("oldpricediscount"));
                newEntry.set("unitdiscount",modelEntry.get("unitdiscount"));
                newEntry.set("promotiondiscount",modelEntry.get("promotiondiscount"));
                newEntry.set("recdiscount",modelEntry.get("recdiscount"));
                newEntry.set("discountamount",modelEntry.get("discountamount"));

                // 填充行请求时间
                newEntry.set("entryrequestdate",model.getValue("requestdate"));
                // 填充行收货渠道
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"entryreceivechannelid",(long)this.getF7PKValue("orderchannelid"));
                // 填充行收货地址
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"entryreceiveaddressid",(long)this.getF7PKValue("receiveaddressid"));
                this.setEntryReceiveAddress(newEntry);
                // 填充行渠道仓库
                long channelWarehouseId = 0L;
                long billTypeId = order.getLong("billtypeid_id");
                // Only for this bill type id is a default channel warehouse filled from the order
                // channel; other bill types leave the row's warehouse untouched.
                if (100002L == billTypeId) {
                    channelWarehouseId = SaleOrderBusinessHelper
                            .getDefaultErpChanelWarehouse((long)this.getF7PKValue("orderchannelid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"channelwarehouseid",channelWarehouseId);
                }
                // 填充配货状态
                newEntry.set("entrypickingstatus", "A");
                // 填充关闭状态
                newEntry.set("entryclosestatus", "A");

                Object orderlineTypeId = this.getEntryF7PKValue("itementry","orderlinetypeid",rowIndex);
                // A row without its own line type gets the default from getOrderlinetypeId.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"orderlinetypeid",orderlineTypeId == null ? this.getOrderlinetypeId() : (long)orderlineTypeId);
                DynamicObject orderLindeTypeDynObj = modelEntry.getDynamicObject("orderlinetypeid");
                // The sale, rebate and budget flags are copied only when the line type object is
                // loaded on the screen row; otherwise a reused saved row keeps its stored flags.
                if(orderLindeTypeDynObj!=null){
                    newEntry.set("issale",orderLindeTypeDynObj.getBoolean("issale"));
                    newEntry.set("isrebate",orderLindeTypeDynObj.getBoolean("isrebate"));
                    newEntry.set("isbudget",orderLindeTypeDynObj.getBoolean("isbudget"));
                }
                this.setIsKneadPrice(rowIndex, newEntry);
                // 移动端的自定义扩展字段 set到 ormentity
                MobExtendHelper.setMobExtToOrmExt(modelEntry, newEntry, this.getView().getEntityId(), "ocbsoc_saleorder");

            }
        }

        // 加载引用字段
        if (!CommonUtils.isNull(newEntries)) {
            // Loads the referenced objects behind the keys set above before the amount pass runs.
            BusinessDataServiceHelper.loadRefence(newEntries.toArray(), newEntries.getDynamicObjectType());
        }

        // This pass runs only after every row is built. Row order in newEntries can differ from
        // seq, because kept saved rows come first in HashMap order and new rows are appended, so
        // the screen row index is taken from seq rather than from i.
        for (int i=0;i<newEntries.size();i++) {
            DynamicObject newEntry = newEntries.get(i);
            int seq = newEntry.getInt("seq");
            int rowIndex = seq - 1;

            // 执行订单商品行的金额相关计算
            new SaleOrderAlgorithmForMobile(order).calByEntryChange("taxprice", rowIndex);
            // 标准单价
            boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
            // Gift rows keep the standard price shown on screen; other rows use the actual tax
            // price as their standard price.
            if (!isPresent) {
                newEntry.set("standardprice", this.getValue("actualtaxprice", rowIndex));
            } else {
                newEntry.set("standardprice", this.getValue("standardprice", rowIndex));
            }
            BigDecimal standardprice = (BigDecimal)newEntry.get("standardprice");
            BigDecimal qty = (BigDecimal)newEntry.get("approveqty");
            // Rounded half up to the amount precision, e.g. qty 3 at 3.335 gives 10.005, stored as
            // 10.01 with precision 2.
            BigDecimal standardAmount = qty.multiply(standardprice).setScale(this.getAmtPrecision(),BigDecimal.ROUND_HALF_UP);
            newEntry.set("standardamount",standardAmount);
        }

        newEntries.endInit();

    }

    private void buildPromotionEntryData(DynamicObject order) {
        // 促销明细
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection promotionEntry = order.getDynamicObjectCollection("promotion_entry");
        // Promotion rows are always rebuilt from the screen; no saved row or primary key is
        // reused, unlike the item entry.
        promotionEntry.clear();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("promotion_entry");
        if (entries == null || entries.isEmpty()) {
            promotionEntry.clear();
        } else {
            for(int rowIndex=0;rowIndex<entries.size();rowIndex++) {
                DynamicObject entry = entries.get(rowIndex);
                DynamicObject newEntry = promotionEntry.addNew();
                newEntry.set("seq",rowIndex+1);
                this.setNewEntry(newEntry,"promotion_entry","promotionpolicyid",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","promotiongroupno",rowIndex);
                newEntry.set("promotionispresent",entry.get("promotionispresent"));
                this.setNewEntry(newEntry,"promotion_entry","itemid_p",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","materialid_p",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","unitid_p",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","auxptyid_p",rowIndex);
                newEntry.set("achieveqty",entry.get("achieveqty"));
                newEntry.set("achieveamount",entry.get("achieveamount"));
                newEntry.set("billachieveqty",entry.get("billachieveqty"));
                newEntry.set("billachieveamount",entry.get("billachieveamount"));

                newEntry.set("pricediscountamount",entry.get("pricediscountamount"));
                newEntry.set("promotionprice",entry.get("promotionprice"));
                newEntry.set("promotiondiscountamount",entry.get("promotiondiscountamount"));
                newEntry.set("discountrate",entry.get("discountrate"));
                newEntry.set("billdiscountrate",entry.get("billdiscountrate"));
                newEntry.set("planedeductamount",entry.get("planedeductamount"));
                newEntry.set("actualdeductamount",entry.get("actualdeductamount"));
                newEntry.set("presentqty",entry.get("presentqty"));
                newEntry.set("presentsumamount",entry.get("presentsumamount"));
                newEntry.set("orderentryid",entry.get("orderentryid"));
                this.setNewEntry(newEntry,"promotion_entry","presentgroupno",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","betweengrouptype",rowIndex);
                this.setNewEntry(newEntry,"promotion_entry","ingrouptype",rowIndex);
                newEntry.set("presentprice",entry.get("presentprice"));
                newEntry.set("processstatus",entry.get("processstatus"));
                newEntry.set("selectpresent",entry.get("selectpresent"));
                newEntry.set("resultseq",entry.get("resultseq"));
                MobExtendHelper.setMobExtToOrmExt(entry, newEntry, this.getView().getEntityId(), "ocbsoc_saleorder");
            }
        }

        // 加载引用字段
        if (!CommonUtils.isNull(promotionEntry)) {
            BusinessDataServiceHelper.loadRefence(promotionEntry.toArray(), promotionEntry.getDynamicObjectType());
        }
    }

    /**
     * 保留界面上仍存在的原订单行，返回按行ID索引的原订单行
     */
    private HashMap<Long, DynamicObject> initNewOrderRow(DynamicObjectCollection newEntries,DynamicObjectCollection modelEntries) {
        // 原订单行 OrderEntry DB中的行数据
        HashMap<Long, DynamicObject> entryMap = new HashMap<>();
        // A new bill has no saved rows to keep.
        if(isAddNew()){
            newEntries.clear();
        }else{
            // 原销售订单行ID
            List<Long> eIdList = modelEntries.stream().filter(k->k.getLong("entryid")!=0)
                    .map(k->k.getLong("entryid")).collect(Collectors.toList());
            for(DynamicObject newEntry:newEntries){
                // Saved rows are matched by primary key against the screen entryids; rows deleted
                // on screen are not kept.
                long entryId = (long)newEntry.getPkValue();
                if(eIdList.contains(entryId)){
                    entryMap.put(entryId, newEntry);
                }
            }
            newEntries.clear();
            // Kept rows come back in HashMap iteration order, not their saved order; seq is
            // reassigned by the caller.
            newEntries.addAll(entryMap.values());
        }
        return entryMap;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "selectaddress":
                if(returnData != null){
                    // Clearing first makes the second set a real value change even when the same
                    // address is picked again.
                    this.getModel().setValue("receiveaddressid",null);
                    this.getModel().setValue("receiveaddressid", returnData);
                }
                break;
            case "itemid":
                ListSelectedRowCollection returnRowCollection = (ListSelectedRowCollection)returnData;
                // An empty pick removes the current row by clicking the deleteentry control, if
                // that control is on the form.
                if(returnRowCollection.isEmpty()) {
                    Button button = this.getControl("deleteentry");
                    if(button != null) {
                        button.click();
                    }
                }else {
                    // Only the first selected row is used.
                    this.setValue("itemid",returnRowCollection.get(0).getPrimaryKeyValue(),this.getCurrentRowIndex("itementry"));
                    int currentRowIndex = this.getCurrentRowIndex("itementry");
                    this.add(currentRowIndex);
                    this.setValue("orderlinetypeid",this.getOrderlinetypeId(),currentRowIndex);
                }
                break;
            case "ocdma_select_auxpty":
                if(returnData==null) {
                    return;
                }
                HashMap<String,Object> returnDataAuxpty = (HashMap<String,Object>)returnData;
                // The returned map must hold index, auxpty, qty and auxqty with these exact types,
                // or the casts fail.
                int index = (int)returnDataAuxpty.get("index");
                long auxptyId = (long)returnDataAuxpty.get("auxpty");
                BigDecimal qty = (BigDecimal)returnDataAuxpty.get("qty");
                BigDecimal auxQty = (BigDecimal)returnDataAuxpty.get("auxqty");
                this.setValue("auxptyid",auxptyId,index);
                this.setValue("auxqty",auxQty,index);
                this.setValue("qty",qty,index);
                break;
            case "present_select":
            case "present_select_submit":
                JSONArray jsonArray = (JSONArray) returnData;
                DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
                // 获取商品明细
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                // 删除商品明细中标记为促销的行
                if (!CommonUtils.isNull(itemEntryColl)) {
                    // Rows marked as promotion are removed first, using seq minus one as the row
                    // index, so the gift rows created below replace them rather than add to them.
                    List<Integer> itemEntryRowIndexList = itemEntryColl.stream()
                            .filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq")-1).collect(Collectors.toList());
                    if (!CommonUtils.isNull(itemEntryRowIndexList)) {
                        this.getModel().deleteEntryRows("itementry",itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
                    }
                }
                // Ids of promotion rows to keep: gift rows already processed and not marked as
                // selected, plus the gifts chosen in the dialog.
                Set<Long> selectPromEntryIdSet = new HashSet<>(0);
                // 已处理且未标记选择的赠品行
                Set<Long> selectIds2 = promotionEntryColl.stream()
                        .filter(obj -> "1".equals(obj.getString("processstatus")) && obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent"))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                selectPromEntryIdSet.addAll(selectIds2);
                // 选单界面选择的赠品信息
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    Set<Long> selectIds1 = setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
                    selectPromEntryIdSet.addAll(selectIds1);
                }

                // 根据促销赠品信息生成一行商品，并且标记为赠品
                createPresentItemEntry(promotionEntryColl,selectPromEntryIdSet);
                // 删除未选中的赠品行
                deletePromotionPresentEntry(promotionEntryColl,selectPromEntryIdSet);
                this.getView().updateView("promotion_entry");

                this.setValue("autodeleterow", true);

                // 存在更新时间，说明是重新适配的促销，不需要重新计算金额
                Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
                setIsJoinPromotionByPromotinoEntry();
                // Discounts are spread only when no promotion time is stored; the time is stamped
                // only if promotion rows exist, so a run that leaves no rows recalculates next
                // time.
                if(promotionUpdateTime == null){
                    // 促销分摊计算
                    this.calculatePromotionDiscount();
                    // 设置促销分录可用状态
                    this.setPromotionEntityEnable();
                    int rowCount = this.getModel().getEntryRowCount("promotion_entry");
                    this.getModel().setValue("promotionupatetime",rowCount > 0 ? TimeServiceHelper.now() : null);
                }
                // The submit variant saves and then submits after the same gift handling.
                if("present_select_submit".equals(key)){
                    this.saveOrder(true);
                    this.submit();
                }
                break;
            case "itemselect_btn":
                Object[] selectIds = (Object[])closedCallBackEvent.getReturnData();
                if(selectIds == null ||selectIds.length==0){return;}
                // 查询组合商品
                DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectIds);
                int size = combineItemDynColl.size();
                Map<Long,List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
                if(!CommonUtils.isNull(combineItemDynColl)){
                    // Detail rows are grouped by the combined item they belong to.
                    combineItemDynMap = (Map<Long, List<DynamicObject>>) combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                }
                // 申请全局id
                long[] genLongIds = {};
                if(combineItemDynMap.size()>0){
                    // One global id is requested per combined item that has details, to be used as
                    // the parent row id.
                    genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
                }
                int i = 0;
                for (Object itemId : selectIds) {
                    int rowIndex = getModel().createNewEntryRow("itementry");
                    setValue("itemid",itemId,rowIndex);
                    // 是组合商品则添加明细
                    if(combineItemDynMap.containsKey(itemId)){
                        // 组合父id，为了唯一性，统一申请全局id
                        long genLongId = genLongIds[i++];
                        // The parent row gets the global id, and each detail row points to it
                        // through combineparentid.
                        getModel().getEntryRowEntity("itementry",rowIndex).set("id",genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if(combineItemDynList==null){continue;}

                        // The parent row's combinationid is the first detail's id.
                        setValue("combinationid",combineItemDynList.get(0).getLong("id"),rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            // Detail rows are created directly after their parent, before the next
                            // selected item.
                            int combineIndex = getModel().createNewEntryRow("itementry");
                            setValue("combineparentid",genLongId,combineIndex);
                            setValue("subitemqty",combineItem.getBigDecimal("qty"),combineIndex);
                            setValue("pricepercent",combineItem.getBigDecimal("pricepercent"),combineIndex);
                            setValue("auxptyid",combineItem.getLong("materialassist"),combineIndex);
                            setValue("combinationid",combineItem.getLong("id"),combineIndex);
                            setValue("itemid",combineItem.getLong("item"),combineIndex);
                            setValue("auxptyid",combineItem.getLong("materialassist"),combineIndex);
                        }
                    }
                    setValue("orderlinetypeid",this.getOrderlinetypeId(),rowIndex);
                    // The line type and a quantity of 1 are set on the selected item's row only,
                    // after its detail rows exist.
                    setValue("qty",BigDecimal.ONE,rowIndex);
                }
                break;
            default:
                break;
        }
    }
}
