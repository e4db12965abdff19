package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 销售订单插件
 *
 */

public class SaleOrderBillPlugin extends  OcdmaFormMobPlugin implements  BeforeF7SelectListener{

    private static final Long accountTypeId = 1027343189390260224L;

    DynamicObject order = null;



    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        if("itementry".equals(prop.getName())){
            int[] selectIndex = e.getRowIndexs();
            // 复合商品的子件，不允许删除
            for(int rowIndex :selectIndex){
                DynamicObject entry = (DynamicObject) getModel().getEntryRowEntity("itementry", rowIndex);
                // One combination sub-item in the selection cancels the whole delete.
                if(entry.getLong("combineparentid")!=0){
                    e.setCancel(true);

                    this.getView().showTipNotification("不能删除组合商品子件。");
                    return;
                }
            }

            boolean autoDeleteRow = this.getBooleanValue("autodeleterow");
            if(!autoDeleteRow){// 非自动删除行
                Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
                if(promotionUpateTime != null){
                    // The flag is set before cancelling, so deleting the same rows again skips
                    // this confirmation branch.
                    this.setValue("autodeleterow", true);
                    e.setCancel(true);
                    // 删除订单项前，确认是否取消促销匹配
                    this.showCancelmatchPromotionConfirm("");
                    return;
                }
            }

            // Only sub-items are removed here, since the selected rows are left to the delete that
            // is still in progress. Children are searched only after their parent, so removing
            // them leaves the selected indexes unchanged.
            this.removeCombineEntry(selectIndex, false);

        }else if("recentryentity".equals(prop.getName())) {
            int[] rowIndexs = e.getRowIndexs();
            for(int rowIndex:rowIndexs){
                DynamicObject offsetDynObj = (DynamicObject)this.getEntryF7Value("recentryentity", "receiptoffset", rowIndex);
                // Any prepayment row (type "2") cancels the whole delete, and the loop still
                // checks the remaining rows.
                if("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))){
                    e.setCancel(true);
                    this.getView().showMessage("不能删除收款抵扣类型为预付款的分录行。");
                }

            }
        }

    }

    /**
     * 删除订单项，如果是组合商品，则剔除子件
     */
    private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow){
        Set<Integer> deleteIndexSet = this.getDeleteIndexSet(currentRowIndexs,deleteCurrentRow);
        // An empty set deletes nothing.
        if(!CommonUtils.isNull(deleteIndexSet)){
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            // The deletion runs between beginInit and endInit, so the entry is refreshed
            // explicitly afterwards.
            this.getModel().beginInit();
            this.getModel().deleteEntryRows("itementry", deleteIndexs);
            this.getModel().endInit();
            this.getView().updateView("itementry");
        }
    }

    /**
     * 获取需要删除的行的索引集合（包括删掉的父项及其子项的索引）
     */
    private Set<Integer> getDeleteIndexSet(int[] currentRowIndexs,boolean deleteCurrentRow){
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for(int currentRowIndex : currentRowIndexs) {
            DynamicObject rowInfo = this.getRowInfo("itementry",currentRowIndex);
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            if(deleteCurrentRow){
                deleteIndexSet.add(currentRowIndex);

            }
            // Only rows whose primary key is above 0 can own sub-items, because children point at
            // the parent's key.
            if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0) {
                int index=1;
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                // Scans the rows after the parent to the end. With 5 rows and the parent at 1,
                // count is 4 and rows 2, 3 and 4 are checked.
                int count = entryColl.size() - currentRowIndex;
                for(int i=1;i<count;i++) {
                    index = currentRowIndex+i;
                    DynamicObject entryDynObj = this.getRowInfo("itementry", index);
                    if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
                        deleteIndexSet.add(index);
                    }
                }
            }

        }
        return deleteIndexSet;
    }


    /**
     * 属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first change-set entry is read.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = this.getRowIndex(e);

        // A change that cancels promotion matching is undone by writing the old value back, and
        // nothing else is handled.
        if (this.cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
            this.setValue(key, oldValue, rowIndex, false);
            return;
        }

        switch (key) {
            case "itemid": {
                DynamicObject goodItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A cleared item returns before the generic calculation at the end.
                if (goodItem == null) {
                    // 清空订单项
                    clearItemData(rowIndex);
                    calcOrderData();
                    return;
                }
                setItemEntityFieldInfo(rowIndex);

                break;
            }
            case "qty":
                // 校验订货数量
                DynamicObject unit = (DynamicObject) this.getValue("unit", rowIndex);
                String unitName = "";
                if (unit != null) {
                    unitName = unit.getString("name");
                }
                BigDecimal itemQty = BigDecimalUtil.toBigDecimal(newValue);
                BigDecimal oldItemQty = BigDecimalUtil.toBigDecimal(oldValue);
                boolean isAdd = true;
                // An unchanged quantity counts as an increase.
                if (itemQty.compareTo(oldItemQty) < 0) {
                    isAdd = false;
                }
                boolean isPresent = (Boolean) this.getValue("ispresent", rowIndex);
                long parentEntryId = (Long) this.getValue("combineparentid", rowIndex);
                String errorMsg = this.getOrderQuantityMsg(rowIndex,unitName, itemQty, isAdd);
                if (!isPresent && parentEntryId == 0 && !StringUtils.isEmpty(errorMsg)) {
                    // getOrderQuantityMsg returns "message&quantity"; the part after "&" is the
                    // allowed quantity. For example "text&10" shows "text" and uses 10. Gift rows
                    // and combination sub-items are exempt from this check.
                    itemQty = new BigDecimal(errorMsg.split("&")[1]);
                    errorMsg = errorMsg.split("&")[0];
                    // Under strong control the corrected quantity always replaces the entry.
                    // Otherwise the entered quantity stays, unless it is zero or negative, in
                    // which case it becomes 1.
                    if(SysParamsUtil.isOrderQuantityStrongControl()){
                        this.setValue("qty", itemQty, rowIndex, true);
                    }else {
                        if (itemQty.compareTo(BigDecimal.ZERO) <= 0) {
                            itemQty = BigDecimal.ONE;
                            this.setValue("qty", itemQty, rowIndex, true);
                        }
                    }
                    this.getView().showTipNotification(errorMsg);
                    // Returning here skips auxiliary quantity, sub-item quantities and the
                    // recalculation below.
                    return;
                }

                // 辅数量
                if (SysParamsUtil.getIsAuxUnitOrder()) {
                    DynamicObject auxunit = (DynamicObject) this.getValue("auxunit", rowIndex);
                    DynamicObject material = (DynamicObject) this.getValue("materialid", rowIndex);
                    if (unit != null && auxunit != null && material != null) {
                        // The auxiliary quantity is converted from the base quantity through the
                        // material's units, and only when unit, auxiliary unit and material are
                        // all set.
                        BigDecimal assistQty = UnitConvertHelper.calculateDestQty(itemQty, material.getLong("id"),
                                unit.getLong("id"), auxunit.getLong("id"));
                        this.setValue("auxqty", assistQty, rowIndex, true);
                    }

                }

                // 组合商品子件
                this.setCombineItemQty(itemQty, rowIndex);

                break;
            case "ispresent":
                this.setPriceByPresent(rowIndex);
                break;
            case "auxptyid":
                this.setAuxptyValue(rowIndex);
                // Forces the flag back on after setAuxptyValue, so later changes pass the guard at
                // the top.
                triggerChangeEvent = true;
                break;
            case "invoicetype":
                this.setFeildMustInputByInvoiceType();
                break;
            case "usedamount":
                // Order matters: the used amount is handled with its old value before the payment
                // entries are cleared and rebuilt.
                this.usedAmountChange(oldValue, rowIndex);
                this.clearPaymentRecEntry();
                this.paymentInfoChange();
                break;
            case "billamount":
                this.setTipMsgByBillAmount(rowIndex);
                break;
            case "orderlinetypeid":
                // A cleared line type falls back to the default line type.
                if(newValue == null){
                    this.setValue("orderlinetypeid" , this.getOrderlinetypeId(),rowIndex);
                }
                this.setOrderLineTypeEnable();
                break;
        }


        this.getAlgorithm().calByChange(e);

        // 组合商品子件字段赋值
        this.setCombineSubItemField(key, rowIndex);

        // 重新获取价格（单价/含税单价）
        this.fetchTaxPrice(key,rowIndex);

        this.calcOrderData();

        this.calculateRecBillAmount(key,rowIndex);

    }

    /**
     * 设置组合商品子件数量
     */
    private void setCombineItemQty(BigDecimal itemQty,int rowIndex){
        DynamicObject entryRow = this.getModel().getEntryRowEntity("itementry", rowIndex);
        // 组合商品父项
        long combineItemId = entryRow.getLong("combinationid_id");// 组合商品id
        long combineParentId = entryRow.getLong("combineparentid");// 组合商品父项分录id
        // Only a combination parent row (combination id set, no parent entry) passes its quantity
        // down.
        if (combineItemId != 0 && combineParentId == 0) {

            long entryId = entryRow.getLong("id");
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("itementry");
            for(DynamicObject entry : entryList){
                if(entry.getLong("combineparentid") == entryId){
                    int rowId = entryList.indexOf(entry);
                    this.setValue("qty",itemQty.multiply(entry.getBigDecimal("subitemqty")),rowId);
                }
            }

        }
    }


    /**
     * 新建数据后按查看、修改、新增状态初始化订单
     */

    @Override
    public void afterCreateNewData(EventObject e) {
        // 记录当前状态
        this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());
        // View mode skips all initialization below.
        if (this.isView()) {// 打开单据界面
            this.viewOrder();
            return;
        } else if (this.isEdit()) {// 修改订单
            this.modifyOrder();

            // 业务锁检测修改页面
            String billNo = (String) this.getModel().getValue("billno");
            long orderId = (long) this.getModel().getValue("id");
            // If the business lock on this bill cannot be taken, the page returns to the order
            // list and stops.
            if (!super.createDataMutex("ocbsoc_saleorder", billNo, orderId + "", true)) {
                this.toOrderList(this.getView());
                return;
            }

        } else if (this.isAddNew()) {// 新增
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            if ("ocdma_cart".equals(parentFormId)) {// 从购物车新增订单
                this.loadOrderFromCart();
            } else if ("ocdma_saleorder_list".equals(parentFormId)) {// 从订单页面新增订单
                this.loadOrderFromList();
            }

            // 初始化基础数据
            this.initBaseData();

        }

        this.initRecEntryEntity();

        this.getAlgorithm().calTotalFields();

        calcOrderData();

        if (this.isEdit()) {
            // Requires order to be non-null in edit mode. Each stored used amount is set again so
            // its change handling runs per row.
            DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
            if (recEntries != null && !recEntries.isEmpty()) {
                for (int i = 0; i < recEntries.size(); i++) {
                    DynamicObject recEntry = recEntries.get(i);
                    this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), i);
                }
            }
        }

        this.paymentInfoChange();

        //控制显示
        boolean enablePresubmit = SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder");
        // Exactly one of the submit and pre-submit buttons is visible.
        this.getView().setVisible(!enablePresubmit,new String[]{"btnsubmit"});
        this.getView().setVisible(enablePresubmit,new String[]{"btnpresubmit"});
        if (enablePresubmit) {
            this.getView().getPageCache().put("enablepresubmit", "1");
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
        for(int i=0;i<entryEntity.size();i++){
            this.setAuxptyValue(i);
        }
        // 初始化控制订单项字段是否可录入
        this.setFiledEnableAndVisible();
        if(!"ocdma_saleorder_view".equals(this.getView().getEntityId())) {
            DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
            if (!CommonUtils.isNull(recEntityColl)) {
                // "orderchannelid" is passed so that every receipt row is recalculated, and row 0
                // is not used on that path.
                this.getRebateAccountAmountInfo("orderchannelid", 0);
                this.getView().updateView("recentryentity");
            }
        }
    }

    /**
     * 获取返利账户可用余额
     */
    private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int rowIndex){
        long accountId = DynamicObjectUtils.getPkValue(receiptOffsetDynObj);
        long settleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        // The customer is taken from the balance channel, not from the order channel.
        long customerId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"), "customer");
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
        long settleCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
        BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);

        this.setValue("availablebalance", availableBalanceAmount, rowIndex);
    }
    /**
     * 获取返利账户可用余额（按账户类型合并返利池可用余额）
     */
    private void setAvailableBalanceByDefined(){
        // 订单头
        DynamicObject orderDynObj = this.getModel().getDataEntity(true);
        // 账户分布信息
        DynamicObject[] balanceDynObjs = (DynamicObject[])DispatchServiceHelper.invokeBizService("occ", "occba","Occba_RebateAccountPoolService", "getRebateAccounts", new Object[]{orderDynObj,0l});
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        int rowIndex = 0;
        for(DynamicObject recEntryDynObj : recEntryColl){
            BigDecimal availableBalanceAmount = BigDecimal.ZERO;
            long cashPoolId = 0;
            if(balanceDynObjs != null && balanceDynObjs.length>0){
                for(DynamicObject balanceDynObj : balanceDynObjs){

                    long accountTypeId = DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttype");
                    if(accountTypeId == DynamicObjectUtils.getPkValue(balanceDynObj,"accounttype")) {

                        long balanceId = balanceDynObj.getLong("id");
                        BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                        // A row with no used amount sums the balances of every pool of its account
                        // type. A row with an amount counts only the pool it already names. With
                        // pools of 100 and 50, the first case gives 150 and the second, pointing
                        // at the 50 pool, gives 50.
                        if(usedAmount.compareTo(BigDecimal.ZERO)==0 || ( usedAmount.compareTo(BigDecimal.ZERO)!=0 && balanceId == DynamicObjectUtils.getPkValue(recEntryDynObj,"cashpoolid"))) {
                            availableBalanceAmount = availableBalanceAmount.add(balanceDynObj.getBigDecimal("availablebalance"));
                        }
                        // The first pool of the matching account type is kept as the default for
                        // rows that name no pool.
                        if(cashPoolId == 0){
                            cashPoolId = balanceId;
                        }
                    }
                }
            }
            this.setValue("availablebalance", availableBalanceAmount, rowIndex);
            // 未指定返利池时，默认取该账户类型的第一个返利池
            if(DynamicObjectUtils.getPkValue(recEntryDynObj,"cashpoolid") == 0){
                this.setValue("cashpoolid",cashPoolId,rowIndex);
            }

            // rowIndex must advance in step with the loop, so that it addresses the current row.
            rowIndex += 1;


        }

    }

    /**
     * 计算返利账户可用余额，并锁定预付款类型的收款抵扣行
     */
    private void getRebateAccountAmountInfo(String key, int rowIndex){
        // 触发可用余额计算的字段
        switch (key){
            case "salechannelid":
            case "accounttypeid":
            case "settlecurrencyid":
            case "settleorgid":
            case "orderchannelid":
            case "balancechannelid":{
                boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
                boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
                // When rebate amounts are enabled, the balance model is not used even if it is
                // also enabled.
                if (isuserebateamount) {
                    // 计算当前分录行账户可用余额
                    if("accounttypeid".equals(key)){
                        DynamicObject accounTypeDynObj = (DynamicObject)this.getEntryF7Value("recentryentity", "accounttype", rowIndex);
                        this.setAvailableBalance(accounTypeDynObj,rowIndex);
                    }else{
                        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
                        rowIndex = 0;
                        for(DynamicObject recEntryDynObj : recEntryColl){
                            DynamicObject accounTypeDynObj = recEntryDynObj.getDynamicObject("accounttype");
                            this.setAvailableBalance(accounTypeDynObj,rowIndex);
                            rowIndex ++;
                        }
                    }
                }else if(isEnableBalModel){
                    this.setAvailableBalanceByDefined();
                }

                // 预付款的收款抵扣字段不可编辑
                DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
                int size = recEntryColl.size();
                for(int i=0;i<size;i++){
                    boolean isPayment = "2".equals(DynamicObjectUtils.getString((DynamicObject)this.getEntryF7Value("recentryentity", "receiptoffset", i),"type"));
                    if(isPayment){
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"receiptoffset","usedamount"});
                    }

                }

            }

            break;
        }

    }
}
