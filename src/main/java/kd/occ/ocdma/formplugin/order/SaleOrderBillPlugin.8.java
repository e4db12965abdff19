package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    DynamicObject order = null;

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "receiptoffset": {
                // Only receipts of type 1, 3 or 4 can be offset.
                QFilter qFilter = new QFilter("type", "in", new String[]{"1", "3", "4"});

                F7Utils.addF7Filter(e, qFilter);
                DynamicObjectCollection recEntityColl = getModel().getEntryEntity("recentryentity");

                // 排除已在收款分录中选用的款单
                Set<Long> idSet = recEntityColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffset")).collect(Collectors.toSet());

                // Receipts already chosen in other receipt rows are excluded, so one receipt
                // cannot be offset twice on the same bill.
                if (!CommonUtils.isNull(idSet)) {
                    qFilter = new QFilter("id", "not in", idSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            }

            case "receiveaddressid": {
                DynamicObject receiveChannel = (DynamicObject) getModel().getDataEntity().getDynamicObject("orderchannelid");
                if (receiveChannel == null) {
                    getView().showTipNotification("请先设置渠道收货地址。");
                    // Without an order channel there is no channel to filter addresses by, so the
                    // selection is cancelled. Only addresses in status C of that channel are
                    // offered.
                    e.setCancel(true);
                } else {
                    QFilter addressFilter = new QFilter("orderchannel", "=", Long.valueOf(receiveChannel.getLong("id")));
                    addressFilter.and("status", "=", "C");
                    F7Utils.addF7Filter(e, addressFilter);
                }
                break;
            }

            case "invoeicetakerid": {
                e.getFormShowParameter().setCustomParam("externalUserType", "all");
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);

                //获取单据下的订货渠道和余额渠道
                long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
                long balanceChannelId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"));

                Set<Long> idSet = new HashSet<>(2);
                idSet.add(orderChannelId);
                idSet.add(balanceChannelId);
                // An id of 0 from an unset order or balance channel is dropped, so the filter only
                // holds channels set on the bill. Both may be the same id, which the set stores
                // once.
                idSet.remove(0L);

                QFilter filter = new QFilter("orderchannelid", "in", idSet);
                filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
                filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_bizpartneruser", "user", filter.toArray());

                Set<Long> userIdSet = dynColl.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());

                e.getCustomQFilters().add(new QFilter("id", "in", userIdSet));
                break;
            }
            case "orderlinetypeid": {

                QFilter qf = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
                DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", qf.toArray());

                QFilter qfilter = new QFilter("offsettype", "in", new String[]{"2", "0"});
                if (!CommonUtils.isNull(dynColl)) {
                    Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());

                    // Line types with offset type 2 or 0 are offered, and so are line types whose
                    // money account is an incentive account that does not support items.
                    qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
                }
                qfilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
                DynamicObject userInfo = UserUtil.getUserInfo();
                MulBasedataDynamicObjectCollection usertypes = (MulBasedataDynamicObjectCollection) userInfo.get("usertypes");
                List<Long> pks = usertypes.stream().map(k -> (Long) ((DynamicObject) k.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
                // Users whose user types do not include id 1 cannot select this one order line
                // type.
                if (!pks.contains(1L)) {
                    qfilter.and("id", "!=", 1275450424601722880L);
                }

                F7Utils.addF7Filter(e, qfilter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 获取 订货量 和 可用量
     */
    protected Map<String, BigDecimal> getOrderQuantity(int index) {

        // Passes the page cache along with org, channel, item, unit and auxiliary property of the
        // given row.
        return OrderQuantityUtil.getOrderQuantityRlue(getSaleOrgId(), getOrderChannelId(), getItemId(index), getUnitId(index), getAuxptyId(index), this.getPageCache());
    }

    /**
     * 设置结算币种
     */
    private void setSettleCurrency() {
        DynamicObject orderChannelDynObj = (DynamicObject) getF7Value("orderchannelid");
        if (orderChannelDynObj != null) {//有渠道，币种取渠道上的
            // The settlement currency follows the order channel's currency and is cleared when no
            // channel is set.
            setValue("settlecurrencyid", orderChannelDynObj.getLong("currency.id"));
        } else {
            setValue("settlecurrencyid", null);
        }
    }

    /**
     * Returns true only when a present selection window was opened. If promotion rows already
     * exist and the call comes from the button, nothing is done and false is returned. If it comes
     * from elsewhere, only unprocessed presents (processstatus "0") are shown again.
     */
    private boolean matchPromotion(boolean isFromBtn) {
        boolean isShowWindow = false;

        //查询单据是否已经存在促销执行集合
        DynamicObjectCollection pagePromotionEntry = getModel().getEntryEntity("promotion_entry");
        if (pagePromotionEntry != null && !pagePromotionEntry.isEmpty()) {
            //已有促销执行时, 非按钮触发则弹出未处理的赠品
            if (!isFromBtn) {
                List<DynamicObject> notProcessEntry = pagePromotionEntry.stream()
                        .filter(r -> r.getBoolean("promotionispresent") && "0".equals(r.getString("processstatus")))
                        .collect(Collectors.toList());
                if (notProcessEntry != null && !notProcessEntry.isEmpty()) {
                    showPromotionPresentForm(notProcessEntry, isFromBtn);
                    isShowWindow = true;
                } else {
                    return false;
                }
            }
        } else {
            // 调用促销执行服务，获取促销执行集合
            long orderId = (long) getModel().getValue("id");
            DynamicObject newSaleOrder = getOrder();
            if (newSaleOrder == null)
                return false;
            DynamicObjectCollection promotionEntryColl = newSaleOrder.getDynamicObjectCollection("promotion_entry");
            List<DynamicObject> orderPromotionEntryList = null;

            try {
                // If the promotion service throws, the list stays null and the no-match branch
                // below runs.
                orderPromotionEntryList = PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
            } catch (Exception e) {
                if (isFromBtn)
                    getView().showTipNotification("订单已保存,未匹配到促销政策。");
            }
            if (orderPromotionEntryList != null && !orderPromotionEntryList.isEmpty()) {
                // 将本次促销执行属性存入，保存页面并刷新
                createPromotionEntry(orderPromotionEntryList);
                // 赠品提示
                Object[] selectPresent = orderPromotionEntryList.stream()
                        .filter(obj -> obj.getBoolean("selectpresent"))
                        .toArray();
                // If any result requires choosing a present, the choice is left to the user in the
                // window. Otherwise every present row is selected automatically.
                if (!CommonUtils.isNull(selectPresent)) {//有需要选择的赠品时弹出赠品选择界面
                    List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
                            .filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
                            .collect(Collectors.toList());
                    showPromotionPresentForm(presentDynObjList, isFromBtn);
                    isShowWindow = true;
                } else {
                    // 根据促销执行,有赠品项则自动选中
                    DynamicObjectCollection promotionEntry = getModel().getEntryEntity("promotion_entry");
                    Set<Long> selectPromEntryIdSet = new HashSet<>(10);
                    for (DynamicObject promotionEntryDynObj : promotionEntry) {
                        if (promotionEntryDynObj.getBoolean("promotionispresent")) {
                            selectPromEntryIdSet.add(promotionEntryDynObj.getLong("id"));
                        }
                    }

                    // 保存页面同时保存赠品行
                    createPresentItemEntry(promotionEntry, selectPromEntryIdSet);
                    calculatePromotionDiscount();
                    setPromotionEntityEnable();

                    if (isFromBtn)
                        getView().showTipNotification("订单已保存,促销执行成功。");

                    // 根据促销执行设置物料行是否参与促销
                    setIsJoinPromotionByPromotinoEntry();
                    // 设置促销更新时间
                    int rowCount = getModel().getEntryRowCount("promotion_entry");
                    // The update time is only set when promotion rows exist; otherwise it is
                    // cleared.
                    getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);

                    // Only the automatic (non-button) path rebuilds receipts, items and promotions
                    // into the order and saves it here.
                    if (!isFromBtn) {//执行促销完成后,重构收款,金额并保存单据

                        buildRecEntryData(order);
                        BigDecimal sumReceivableAmount = getNullToZero(getModel().getValue("sumreceivableamount"));
                        BigDecimal sumRecAmount = getNullToZero(getModel().getValue("sumrecamount"));
                        order.set("sumrecamount", sumRecAmount);
                        // Unreceived amount = receivable minus received. For example, 100 - 30 =
                        // 70.
                        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
                        order.set("uuid", getValue("uuid"));

                        // 重构单据
                        buildItemEntryData(order);
                        buildPromotionEntryData(order);
                        // 单据保存
                        OperateOption saveOption = CommonUtils.getOperateOption();
                        if (isEdit()) {
                            // In edit mode the sub-entries of every item row are emptied before
                            // saving.
                            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
                            if (itemEntry != null) {
                                for (DynamicObject item : itemEntry) {
                                    item.getDynamicObjectCollection("subentryentity").clear();
                                }
                            }
                        }
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", new DynamicObject[]{order}, saveOption);
                        // On a failed save the result is shown and false is returned, so no window
                        // is reported.
                        if (!result.isSuccess()) {
                            showMessage(result, false);
                            return false;
                        }
                    }
                }

            } else {
                if (isFromBtn)
                    getView().showTipNotification("订单已保存,未匹配到促销政策。");
            }
        }

        return isShowWindow;
    }

    /**
     * 取消促销
     */
    private void cancelMatchPromotion() {
        DynamicObjectCollection promotionEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
        if (!CommonUtils.isNull(promotionEntryColl)) {
            // Seq is 1-based, so seq - 1 gives the row index to delete. Every promotion row is
            // removed.
            List<Integer> promoEntryRowIndexList = promotionEntryColl.stream()
                    .map(obj -> obj.getInt("seq") - 1)
                    .collect(Collectors.toList());

            // 取消促销执行,删除促销执行行
            getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
        }

        // The data entity is read again after the promotion rows are deleted. Only item rows
        // created by the promotion are then removed.
        DynamicObjectCollection itemEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        if (!CommonUtils.isNull(itemEntryColl)) {
            // 删除促销产生的物料行
            List<Integer> itemEntryRowIndexList = itemEntryColl.stream()
                    .filter(obj -> obj.getBoolean("ispromotion"))
                    .map(obj -> obj.getInt("seq") - 1)
                    .collect(Collectors.toList());

            if (!itemEntryRowIndexList.isEmpty()) {
                getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
        getModel().setValue("promotionupatetime", null);

        // 重新计算促销折扣
        calculatePromotionDiscount();

        // 还原促销时改变的折扣
        setValue("autoedititementry", true);
        for (DynamicObject itemEntryObj : itemEntryColl) {
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
        }
        setValue("autoedititementry", false);

        // 还原是否参与促销
        cancelPricediscountByPromotion(itemEntryColl);
    }

    /**
     * 将促销执行回填到促销信息行
     *
     * @param orderPromotionEntryList 促销执行集合
     */
    private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList) {
        // Existing promotion rows are replaced, not merged. Each new row takes every property of
        // the same name from the service result.
        getModel().deleteEntryData("promotion_entry");
        // 将促销执行属性存入，保存页面并刷新
        int size = orderPromotionEntryList.size();
        getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
        DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
        DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
        for (int i = 0; i < size; i++) {
            DynamicObject entryDynObj = promotionEntryColl.get(i);
            DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                String key = iDataEntityProperty.getName();
                entryDynObj.set(key, orderPromotionEntry.get(key));
            }
            // Seq is renumbered 1..n in list order. Processstatus "1" marks the row as processed,
            // unlike the "0" rows shown again in matchPromotion.
            entryDynObj.set("seq", i + 1);
            entryDynObj.set("processstatus", "1");
        }
        getView().updateView("promotion_entry");
    }

    /**
     * 保存页面时，将选中的赠品添加到物料信息行
     *
     * @param promotionEntryColl  促销明细分录
     * @param selectPromEntryIdSet 勾选的赠品分录Id集合
     */
    private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
        if (!selectPromEntryIdSet.isEmpty()) {
            // Only selected rows with a present quantity above zero become item rows.
            List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream()
                    .filter(obj -> selectPromEntryIdSet.contains(obj.getLong("id"))
                            && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());
            List<Long> itemIdList = selectPresentDynObjList.stream()
                    .map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p"))
                    .collect(Collectors.toList());

            // 查询赠品是否为组合设置了明细行
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIdList.toArray());

            int entryCount = selectPresentDynObjList.size();
            // 没有赠品数量大于0的选中行时不新增物料行
            if (entryCount == 0)
                return;

            setValue("autoedititementry", true);
            // 创建赠品根据物料ID分组map
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(10);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                combineItemDynMap = combineItemDynColl.stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));

                for (Long itemId : itemIdList) {
                    List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                    if (!CommonUtils.isNull(combineItemDynList))
                        entryCount += combineItemDynList.size();
                }
            }

            // 批量新增赠品及其组合明细的分录
            int[] addRowIndexs = getModel().batchCreateNewEntryRow("itementry", entryCount);

            int index = 0;
            // 循环坐标
            for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
                long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
                // 根据赠品ID获取组合明细行
                List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);

                int rowIndex = addRowIndexs[index];
                DynamicObject itemEntryDym = getModel().getEntryRowEntity("itementry", rowIndex);
                // Links the promotion row to the item row it produced by writing the new row's seq
                // into orderentryid. The promotion row index is its seq minus one.
                setValue("orderentryid", itemEntryDym.get("seq"), promotionEntryDynObj.getInt("seq") - 1);
                setValue("ispromotion", true, rowIndex);
                setValue("isjoinpromotion", true, rowIndex);
                BigDecimal presentPrice = promotionEntryDynObj.getBigDecimal("presentprice");
                // A row counts as a present only when the present price is exactly zero. compareTo
                // ignores scale, so 0.00 also counts.
                setValue("ispresent", BigDecimal.ZERO.compareTo(presentPrice) == 0, rowIndex);//根据赠品单价是否为0判断是否为赠品

                if (CommonUtils.isNull(combineItemDynList)) {
                    setValue("itemid", selectItemId, rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    index++;
                } else {
                    fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    // A combined present takes one row of its own plus one per detail row, so the
                    // cursor skips them all. For example, with 3 detail rows the next present
                    // starts 4 rows further on.
                    index = index + combineItemDynList.size() + 1;
                }
            }
        }
        setValue("autoedititementry", false);
    }

    /**
     * 重新计算每一行的促销折扣金额
     */
    private void calculatePromotionDiscount() {
        DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");

        // 获取促销执行中匹配单身物料可以扣减的金额,key->物料单分录ID， value->可以扣减金额
        Map<Long, BigDecimal> planeDeductAmountMap = getPlaneDeductAmountMap(promotionEntryColl);

        // 计算本次促销产生的折扣金额
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        String discountType = ChannelDeployUtil.getPromotionType();
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = true;
        int amountPrecision = this.getAmtPrecision();
        for (DynamicObject itemEntryObj : itemEntryColl) {
            // Only ordinary rows get a discount. Rows created by a promotion and combination
            // detail rows (combineparentid above zero) are skipped.
            if (!itemEntryObj.getBoolean("ispromotion") && itemEntryObj.getLong("combineparentid") <= 0) {
                long entryId = itemEntryObj.getLong("id");
                BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
                planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;//金额默认值=0;

                // When nothing can be deducted, the discount type is not evaluated for this row,
                // and the two flags keep their values from the previous row.
                if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {//金额等于0时,不需要考虑客户或公司促销折扣类型
                    BigDecimal priceDiscount = BigDecimal.ZERO;
                    if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                            || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType))
                        priceDiscount = itemEntryObj.getBigDecimal("qty")
                                .multiply(itemEntryObj.getBigDecimal("pricediscount"))
                                .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                    //根据折扣类型与当前物料实际可抵扣金额获取执行促销时使用的折扣类型
                    boolean[] selectDiscount = getDiscountType(discountType, priceDiscount, planeDeductAmount);
                    isSelectPromotionDiscount = selectDiscount[0];
                    isSelectPriceDiscount = selectDiscount[1];
                }

                int rowIndex = itemEntryObj.getInt("seq") - 1;

                BigDecimal promotionDiscount = BigDecimal.ZERO;
                if (isSelectPromotionDiscount) {
                    // The base is the tax amount when the price discount is kept, and the
                    // before-tax amount when it is not.
                    BigDecimal taxAmount = isSelectPriceDiscount ?
                            (BigDecimal) getValue("taxamount", rowIndex) : (BigDecimal) getValue("beforetaxamount", rowIndex);
                    if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // The discount never exceeds either the row amount or the deductible
                        // amount. For example, with a row amount of 80 and 100 deductible, the
                        // discount is 80.
                        promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);

                        // 将物料的促销匹配明细设置到促销行
                        setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                    }
                }

                setValue("promotiondiscount", promotionDiscount, rowIndex);

                // When the price discount is not used, it is cleared on the row, under the
                // autoedititementry flag.
                if (!isSelectPriceDiscount) {
                    setValue("autoedititementry", true);
                    setValue("pricediscount", null, rowIndex);
                    setValue("autoedititementry", false);
                }
            }
        }
    }

    /**
     * 锁定促销行的数量字段
     */
    private void setPromotionEntityEnable() {
        DynamicObjectCollection itemEntityColl = getModel().getEntryEntity("itementry");
        int size = itemEntityColl.size();
        for (int i = 0; i < size; i++) {
            Boolean isPromotionEntry = (Boolean) getValue("ispromotion", i);
            // Quantity stays editable only on rows that did not come from a promotion.
            getView().setEnable(!isPromotionEntry, i, new String[]{"qty"});
        }
    }

    /**
     * 取消促销时,还原折扣并将是否参与促销设为否
     *
     * @param itemEntryColl 物料分录
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        // Every item row gets its old price discount back and is marked as not joining the
        // promotion.
        if (itemEntryColl != null && itemEntryColl.size() > 0) {
            setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
                setValue("isjoinpromotion", false, rowIndex);
            }
            setValue("autoedititementry", false);
        }
    }
}
