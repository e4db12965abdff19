package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * 销售订单单据编辑界面
 *
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * Holds the order loaded for editing; null until getOrder() runs.
     */
    DynamicObject order = null;

    /**
     * Extension point for the mobile sale-order page; registered implementations run through
     * callAfter once loading or initialisation finishes.
     */
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
            "occ.ocdma.ocdma_saleorder_add.ext", null);




    private void modifyOrder() {
        // Requires an "orderId" parameter holding a Long; unboxing fails when it is absent.
        long orderId = (Long) this.getParameter("orderId");
        this.getModel().setValue("id", orderId);
        this.getOrder();
        // Every field below is read from this.order as loaded by getOrder().
        this.setValue("billno", this.order.get("billno"));
        this.setValue("orderdate", this.order.get("orderdate"));
        this.setValue("uuid", this.order.get("uuid"));
        DynamicObjectCollection itemEntry = this.order.getDynamicObjectCollection("itementry");
        this.setValue("receiveaddressid", itemEntry.get(0).get("entryreceiveaddressid"));
        this.setValue("saleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "saleorgid"));
        this.setValue("salechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "salechannelid"));
        this.setValue("orderchannelid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "orderchannelid"));
        this.setValue("balancechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "balancechannelid"));
        this.setValue("pricechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "pricechannelid"));
        this.setValue("paytype", this.order.getString("paytype"));
        this.setValue("supplierid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "supplierid"));
        this.setValue("supplyrelation", this.order.getString("supplyrelation"));
        this.setValue("settleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "settleorgid"));
        this.setValue("settlecurrencyid", DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "settlecurrencyid"));
        this.setValue("vehicleid", this.order.get("vehicleid"));
        this.setValue("orderremark", this.order.get("orderremark"));
        // 发票信息
        this.setValue("invoicetype", this.order.get("invoicetype"));
        this.setValue("invoeicetakerid", this.order.get("invoeicetakerid"));
        this.setValue("invoicephone", this.order.get("invoicephone"));
        this.setValue("invoiceaddress", this.order.get("invoiceaddress"));
        // 促销更新时间、返利账户类型
        this.setValue("promotionupatetime", this.order.get("promotionupatetime"));
        this.setValue("rebateaccounttype", this.order.get("rebateaccounttype"));
        // 加载扩展字段
        MobExtendHelper.loadMobExtend(getModel(), getView().getEntityId(), this.order, "ocbsoc_saleorder");
        Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(getView().getEntityId(),
                "ocbsoc_saleorder");
        if (!itemEntry.isEmpty()) {
            // Rows are created in one batch; rowIndexes[i] is the page row for source row i.
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("itementry", itemEntry.size());
            DynamicObjectCollection pageItemData = getModel().getEntryEntity("itementry");
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = (DynamicObject) itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");
                // 加载订单分录id
                getModel().getEntryRowEntity("itementry", rowIndex).set("id", item.getLong("id"));
                this.setValue("itemid", itemId, rowIndex);
                this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
                this.setValue("materialid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "materialid"), rowIndex);
                this.setValue("unit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "unit"), rowIndex);
                this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);
                // The page quantities are taken from the approved quantities, not the originally
                // ordered ones.
                this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                this.setValue("ispromotion", item.getBoolean("ispromotion"), rowIndex);
                this.setValue("isjoinpromotion", item.getBoolean("isjoinpromotion"), rowIndex);
                this.setValue("ispresent", item.getBoolean("ispresent"), rowIndex);
                this.setValue("entryid", item.getPkValue(), rowIndex);
                // Field info is filled before the stored prices and discounts are written back.
                // The order's saved values are therefore the last ones written before the
                // recalculation.
                this.setItemEntityFieldInfo(rowIndex);
                // 回填价格及折扣后重新计算
                this.setValue("taxprice", item.getBigDecimal("taxprice"), rowIndex);
                this.setValue("standardprice", item.getBigDecimal("standardprice"), rowIndex);
                this.setValue("lowestprice", item.getBigDecimal("lowestprice"), rowIndex);
                this.setValue("pricediscount", item.getBigDecimal("pricediscount"), rowIndex);
                this.setValue("oldpricediscount", item.getBigDecimal("oldpricediscount"), rowIndex);
                this.setValue("promotiondiscount", item.getBigDecimal("promotiondiscount"), rowIndex);
                // Recalculates the row as if taxprice had just been edited, so derived amounts
                // follow the restored prices.
                this.getAlgorithm().calByChange("taxprice", rowIndex);
                // 采购模式
                this.setValue("orderlinetypeid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderlinetypeid"), rowIndex);
                //组合ID
                this.setValue("combinationid", item.get("combinationid"), rowIndex);
                this.setValue("combineparentid", item.get("combineparentid"), rowIndex);
                this.setValue("pricepercent", item.get("pricepercent"), rowIndex);
                this.setValue("subitemqty", item.get("subitemqty"), rowIndex);
                // 加载扩展字段
                for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                    if (((DynamicObject) pageItemData.get(0)).containsProperty(extCols.getKey()) && item.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), item.get(extCols.getValue()), rowIndex);
                    }
                }
                // The row amount is set last, after prices and extension fields are in place.
                this.setItemAmount(rowIndex);
            }
        }
        DynamicObjectCollection promotionEntries = this.order.getDynamicObjectCollection("promotion_entry");
        // A null or empty promotion collection adds no rows.
        if (promotionEntries != null && !promotionEntries.isEmpty()) {
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("promotion_entry", promotionEntries.size());
            DynamicObjectCollection pageItemData = getModel().getEntryEntity("promotion_entry");
            for (int i = 0; i < promotionEntries.size(); i++) {
                int rowIndex = rowIndexes[i];
                DynamicObject promotionEntry = (DynamicObject) promotionEntries.get(rowIndex);
                // 加载订单分录id
                getModel().getEntryRowEntity("promotion_entry", rowIndex).set("id", promotionEntry.getLong("id"));
                this.setValue("promotionpolicyid", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "promotionpolicyid"), rowIndex);
                this.setValue("promotiongroupno", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "promotiongroupno"), rowIndex);
                this.setValue("promotionispresent", promotionEntry.get("promotionispresent"), rowIndex);
                this.setValue("itemid_p", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "itemid_p"), rowIndex);
                this.setValue("materialid_p", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "materialid_p"), rowIndex);
                this.setValue("unitid_p", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "unitid_p"), rowIndex);
                this.setValue("auxptyid_p", DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "auxptyid_p"), rowIndex);
                this.setValue("achieveqty", promotionEntry.get("achieveqty"), rowIndex);
                this.setValue("achieveamount", promotionEntry.get("achieveamount"), rowIndex);
                this.setValue("billachieveqty", promotionEntry.get("billachieveqty"), rowIndex);
                this.setValue("billachieveamount", promotionEntry.get("billachieveamount"), rowIndex);
                this.setValue("pricediscountamount", promotionEntry.get("pricediscountamount"), rowIndex);
                this.setValue("promotionprice", promotionEntry.get("promotionprice"), rowIndex);
                this.setValue("promotiondiscountamount", promotionEntry.get("promotiondiscountamount"), rowIndex);
                this.setValue("discountrate", promotionEntry.get("discountrate"), rowIndex);
                this.setValue("billdiscountrate", promotionEntry.get("billdiscountrate"), rowIndex);
                this.setValue("planedeductamount", promotionEntry.get("planedeductamount"), rowIndex);
                this.setValue("actualdeductamount", promotionEntry.get("actualdeductamount"), rowIndex);
                this.setValue("presentqty", promotionEntry.get("presentqty"), rowIndex);
                this.setValue("presentsumamount", promotionEntry.get("presentsumamount"), rowIndex);
                this.setValue("orderentryid", promotionEntry.get("orderentryid"), rowIndex);
                this.setValue("presentgroupno",
                        DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "presentgroupno"), rowIndex);
                this.setValue("betweengrouptype",
                        DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "betweengrouptype"), rowIndex);
                this.setValue("ingrouptype",
                        DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "ingrouptype"), rowIndex);
                this.setValue("presentprice", promotionEntry.get("presentprice"), rowIndex);
                this.setValue("processstatus", promotionEntry.get("processstatus"), rowIndex);
                this.setValue("selectpresent", promotionEntry.get("selectpresent"), rowIndex);
                this.setValue("resultseq", promotionEntry.get("resultseq"), rowIndex);

                // 加载扩展字段
                for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                    if (((DynamicObject) pageItemData.get(0)).containsProperty(extCols.getKey()) && promotionEntry.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), promotionEntry.get(extCols.getValue()), rowIndex);
                    }
                }
            }
        }

        DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
        // A null or empty receivable collection adds no rows.
        if (recEntries != null && !recEntries.isEmpty()) {
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("recentryentity", recEntries.size());
            DynamicObjectCollection pageEntryData = getModel().getEntryEntity("recentryentity");
            for (int i = 0; i < recEntries.size(); i++) {
                int rowIndex = rowIndexes[i];
                DynamicObject recEntry = (DynamicObject) recEntries.get(rowIndex);
                //应收类型
                this.setValue("receiptoffset",
                        DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "receiptoffsetid"), rowIndex);
                this.setValue("accounttype",
                        DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "accounttypeid"), rowIndex);
                this.setValue("billamount", recEntry.getBigDecimal("billamount"), rowIndex);
                this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), rowIndex);
                this.setValue("tipmsg", recEntry.get("tipmsg"), rowIndex);
                this.setValue("isenough", recEntry.get("isenough"), rowIndex);
                this.setValue("cashpoolid", recEntry.get("cashpoolid"), rowIndex);
                // 加载扩展字段
                for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                    if (((DynamicObject) pageEntryData.get(0)).containsProperty(extCols.getKey()) && recEntry.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), recEntry.get(extCols.getValue()), rowIndex);
                    }
                }
            }
        }
        // Extension plugins run only after header, item, promotion and receivable data are all
        // loaded.
        this.pluginProxy.callAfter(p -> _lambda$modifyOrder$0((ISaleOrderMoblie) p));
    }


    private void setSettleOrg(DynamicObject saleOrgDynObj) {
        Object settleorgId = null;
        if (saleOrgDynObj != null) {
            //根据销售组织查找结算组织
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), Boolean.FALSE,
                    Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        // The settle org is written even when it is null, so a missing sale org or company clears
        // any earlier value.
        setValue("settleorgid", settleorgId);
    }

    /**
     * 根据供应商获取要货日期
     */
    private Date getRequestDate() {
        DynamicObject channelAuthDynObj = (DynamicObject) getModel().getValue("supplierid");
        if (channelAuthDynObj != null) {
            // The supplier's lead time is counted in days from today. For example, leadtime 3
            // gives today plus 3; with no supplier, today itself is returned.
            int date = channelAuthDynObj.getInt("leadtime");
            return DateUtil.getNextDate(DateUtil.getNowDate(), date);
        }
        return DateUtil.getNowDate();
    }

    /**
     * 初始化单据数据
     */
    private void initBaseData() {
        IDataModel model = this.getModel();
        // 产生订单编号
        String billNo = CodeRuleUtil.readCodeRule("ocbsoc_saleorder");
        this.setValue("billno", billNo);
        // 下单日期
        this.setValue("orderdate", TimeServiceHelper.now());
        // 根据销售组织设置结算组织
        this.setSettleOrg(this.getF7Value("saleorgid"));
        // 设置结算币别
        this.setSettleCurrency();

        DynamicObject orderChannnel = (DynamicObject) model.getValue("orderchannelid");
        if (orderChannnel != null) {
            // 设置收货地址
            DynamicObject receiveChannel = (DynamicObject) orderChannnel.getDynamicObject("orderchannel");// 收货渠道
            if (receiveChannel != null) {
                DynamicObject receiveAddress = ChannelHelper
                        .getDefaultDeliveryAddressByChannelId(receiveChannel.getLong("id"));
                if (receiveAddress != null) {
                    this.setValue("receiveaddressid", receiveAddress.getLong("id"));
                }
            }
            // 设置定价渠道
            Long prePriceChannelId = DynamicObjectUtils.getPkValue(orderChannnel, "pricechannel");// 制定定价渠道
            // The price channel falls back to the order channel itself when no price channel is
            // configured or its id is 0.
            this.setValue("pricechannelid",
                    prePriceChannelId != null && !prePriceChannelId.equals(0L) ? prePriceChannelId
                            : orderChannnel.getPkValue());
            // 设置结算渠道
            this.setValue("balancechannelid", DynamicObjectUtils.getPkValue(orderChannnel, "balancechannel"));

            // 设置付款类型
            String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();// 款到发货
            DynamicObject supplier = (DynamicObject) model.getValue("supplierid");//供应商
            if (supplier != null && supplier.getBoolean("onlycash")) {
                payType = PayTypeEnum.ONLY_CASH.getFlagStr();
            } else if (kd.occ.ocbase.common.util.StringUtils.isNotNull(orderChannnel.getString("paytype"))) {
                payType = orderChannnel.getString("paytype");
            }
            this.setValue("paytype", payType);

            // 设置车辆信息
            List<Long> vehicIdList = this.queryVehicle(orderChannnel.getLong("id")).get(orderChannnel.getLong("id"));
            if(!CollectionUtils.isEmpty(vehicIdList)) {
                this.setValue("vehicleid", vehicIdList.get(0));
            }
        }

        // The request date depends on the supplier chosen on the page.
        this.getModel().setValue("requestdate", this.getRequestDate());// 根据供应商查找供应周期

        // 重新计价
        int entryRowCount = this.getModel().getEntryRowCount("itementry");
        // All three maps are sized to the row count, which is the most keys any of them can hold.
        Map<String, PriceFetchParam> priceFetchParamMap = new HashMap<>(entryRowCount);
        Map<Integer, String> indexPriceKeyMap = new HashMap<>(entryRowCount);
        Map<String, List<Integer>> priceKeyIndexMap = new HashMap<>(entryRowCount);
        Long saleOrgId = (Long) this.getF7PKValue("saleorgid");
        Long priceChannelId = (Long) this.getF7PKValue("pricechannelid");
        long saleChannelId = (Long) this.getModel().getValue("salechannelid_id");
        Long currencyId = (Long) this.getF7PKValue("settlecurrencyid");
        String supplyRelation = (String) this.getValue("supplyrelation");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");

        // The rebate account type is "B" when a sale channel is set (id not 0) and "A" otherwise.
        getModel().setValue("rebateaccounttype", saleChannelId != 0L ? "B" : "A");

        if (itemList != null && !itemList.isEmpty()) {
            // Read once so every row follows the same merge rule.
            boolean isMerGetPrice  = SysParamsUtil.isMerGetPrice();
            for (DynamicObject rowItem : itemList) {
                int rowIndex = itemList.indexOf(rowItem);
                this.setItemEntityFieldInfo(rowIndex);
                // 采购模式设置
                long orderlineTypeId = getOrderlinetypeId();
                setValue("orderlinetypeid", orderlineTypeId, rowIndex);
                // Combination child rows (combineparentid not zero) still get field info and the
                // purchase mode, but get no price request and no entry in indexPriceKeyMap.
                if(rowItem.getLong("combineparentid") != 0)
                    continue;
                long itemId = (Long) this.getF7PKValue("itemid", rowIndex);
                Long auxpty = (Long) this.getF7PKValue("auxptyid", rowIndex);
                long unitId = (Long) this.getF7PKValue("unit", rowIndex);
                BigDecimal qty = (BigDecimal) this.getValue("qty", rowIndex);
                // A zero quantity is priced as 1 so an empty row still gets a unit price. The
                // row's own qty field is left unchanged.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    qty = BigDecimal.ONE;
                }

                // A missing aux property is sent as 0.
                PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxpty != null ? auxpty : 0L, unitId, currencyId, qty);
                // The row is flagged as a combination item whenever combinationid holds any value.
                priceFetchParam.setCombItem(getModel().getValue("combinationid", rowIndex) != null);
                priceFetchParam.setOwnerId(saleChannelId);
                // Any supply relation other than SUPPLY_CHANNEL, including null, is priced as
                // SUPPLY_ORG.
                priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                // When system parameter isMerGetPrice is on, rows that differ only in quantity
                // share one price request carrying the summed quantity. For example, rows 0 and 2
                // with the same item, aux property, unit, channel and currency, at qty 2 and 3,
                // become one request at qty 5, and both rows read the same result.
                if(isMerGetPrice) {
                    if(priceFetchParamMap.containsKey(priceFetchParam.getParamUniKeyIgnoreQty())){
                        priceFetchParam = priceFetchParamMap.get(priceFetchParam.getParamUniKeyIgnoreQty());
                        priceFetchParam.setQty(priceFetchParam.getQty().add(qty));
                        List<Integer> indexList = priceKeyIndexMap.get(priceFetchParam.getParamUniKeyIgnoreQty());
                        indexList.add(rowIndex);
                        priceKeyIndexMap.put(priceFetchParam.getParamUniKeyIgnoreQty(),indexList);
                        // After the quantity grows, every row already in the group is pointed
                        // again at the merged parameter's current key, so no row is left holding a
                        // key built from an earlier quantity.
                        for (Integer index : indexList) {
                            indexPriceKeyMap.put(index,priceFetchParam.getParamUniKey());
                        }
                    }else{
                        priceFetchParamMap.put(priceFetchParam.getParamUniKeyIgnoreQty(), priceFetchParam);
                        List<Integer> indexList = new ArrayList<>();
                        indexList.add(rowIndex);
                        priceKeyIndexMap.put(priceFetchParam.getParamUniKeyIgnoreQty(),indexList);
                        indexPriceKeyMap.put(rowIndex,priceFetchParam.getParamUniKey());
                    }
                }else{
                    // Without merging, each row keeps its own request under the full key. Rows
                    // with identical keys still end up sharing one map entry.
                    priceFetchParamMap.put(priceFetchParam.getParamUniKey(),priceFetchParam);
                    indexPriceKeyMap.put(rowIndex,priceFetchParam.getParamUniKey());
                }
            }
        }

        // All rows are priced in one batch call. Only the map values are sent; rows find their
        // result again through indexPriceKeyMap.
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(new ArrayList<PriceFetchParam>(priceFetchParamMap.values()));

        // This runs over every row, including combination children that have no key, and writes
        // the fetched price before recalculating from taxprice and setting the row amount.
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            this.fetchTaxPriceV2(rowIndex, priceMap.get(indexPriceKeyMap.get(rowIndex)));
            this.getAlgorithm().calByChange("taxprice", rowIndex);
            this.setItemAmount(rowIndex);
        }
        // This runs only after every row's price and amount have been set.
        this.createRecEntityAndUseAmount();
        this.pluginProxy.callAfter(p -> _lambda$initBaseData$1((ISaleOrderMoblie) p));
    }


}
