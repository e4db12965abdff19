package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForMobile;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * 订货申请单插件
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);

    /**
     * 60 * 1000 = 60000.
     */
    private static final long DLOCK_TIME = 60 * 1000;
    private static final String DLOCKKEY = "kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin";


    /*************************按钮***************************************************************/

    // 收款单
    private static final String op_rec_addentry = "rec_newentry";// 收款单新增分割行
    private static final String op_rec_deleteentry = "rec_deleteentry";// 收款单删除分割行
    private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";//辅助属性返回标识
    private static final String AUXPTY_VALUE = "auxpty_value";//辅助属性文本点击标识
    private static final String ITEMSELECT_BTN = "itemselect_btn";
    private static final String BTN_PROMOTION = "btnpromotion";
    private static final String BTN_CLOSEPROMOTION = "btn_closepromotion";
    private static final String op_addentry = "addentry";
    private static final String op_deleteentry = "deleteentry";
    private static final String op_add = "add";
    private static final String op_reduce = "reduce";
    private static final String op_selectaddress = "selectaddress";// 选择收货地址
    private static final String F_receiveaddressid = "receiveaddressid";

    private static final String EF_unitname = "unitname";// 基本单位
    private static final String EF_itemamt = "itemamt";// 应收金额

    private static final String F_incdeduction = "incdeduction";

    private static final String EF_entryid = "entryid";

    private static final String sourceapply_ocdma = "2";
    private static final String sourceapply_ocsaa = "4";

    private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";// 订货申请单
    private static final String OCDMA_CART = "ocdma_cart";// 购物车
    private static final String page_cart = "ocdma_cart";
    private static final String page_promotion = "ocdma_saleorder_gift";
    private static final String PRESENT_SELECT = "present_select";// 赠品
    private static final String PRESENT_SELECT_SUBMIT = "present_select_submit";// 赠品

    private static final Long receiptOffsetId = 1026781252864431104L;// 收款单抵扣项ID
    private static final Long accountTypeId = 1027343189390260224L;// 收款单账户类型ID

    private static final String orgOrder = "A";
    private static final String channelOrder = "B";

    /**
     * Cached by getOrder and read by getAlgorithmForMobile.
     */
    DynamicObject order = null;

    private SaleOrderAlgorithmForForm orderAlgo = null;

    private SaleOrderAlgorithmForMobile orderAlgoForMobile = null;

    private static final String SPLITKEY = "&";

    /**
     * Extension implementations registered under this key are reached through the ISaleOrderMoblie
     * interface.
     */
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
            "occ.ocdma.ocdma_saleorder_add.ext", null);

    private SaleOrderAlgorithmForForm getAlgorithm() {
        // One algorithm instance per plugin instance, created on first use.
        if (orderAlgo == null) {
            orderAlgo = new SaleOrderAlgorithmForForm(this.getView());
        }
        return orderAlgo;
    }

    private SaleOrderAlgorithmForMobile getAlgorithmForMobile() {
        // Built from the order field as it stands at the first call; a later load of the order is
        // not seen by the cached instance.
        if (orderAlgoForMobile == null) {
            orderAlgoForMobile = new SaleOrderAlgorithmForMobile(order);
        }
        return orderAlgoForMobile;
    }

    private DynamicObject getOrder() {
        if (order == null) {
            Object orderId = this.getValue("id");
            // Returns null for an unsaved bill (id null or 0), and the result is cached only once
            // a real id exists.
            if (orderId == null || (Long) orderId == 0L) {
                return null;
            }
            order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        }
        return order;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click and F7 listeners are registered only when the form is not in view mode, so none of
        // the handlers below fire in view mode.
        if (!isView()) {
            addClickListeners(new String[]{op_addentry, op_deleteentry, op_add, op_reduce, BTN_PROMOTION,
                                        BTN_CLOSEPROMOTION, AUXPTY_VALUE, ITEMSELECT_BTN
            });

            addF7Listener(this,
                    new String[]{"itemid", F_receiveaddressid, "invoeicetakerid", "receiptoffset", "orderlinetypeid"});
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case op_deleteentry:
                // Clearing this flag before the delete-row button runs is the only change this
                // click makes.
                this.setValue("autodeleterow", Boolean.valueOf(false));
                break;
            case BTN_PROMOTION:
                // Without an earlier promotion run the order is saved before matching. Otherwise
                // the user must confirm first, and the "matchPromotion" callback carries the work
                // on after this click is cancelled.
                Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpdateTime == null) {
                    this.saveOrder(true);
                    matchPromotion(true);
                } else {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
                    this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算，"
                            + " 请确认是否继续？",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    evt.setCancel(true);
                }
                break;
            case BTN_CLOSEPROMOTION:
                // Undoing promotions is only allowed once they have been run; the click is
                // cancelled otherwise.
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpateTime == null) {
                    this.getView().showTipNotification("订单未执行任何促销，"
                            + " 无法撤消促销。");
                    evt.setCancel(true);
                } else {
                    cancelMatchPromotion();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // add, reduce and the auxiliary-property text all act on the current item row.
        int index = this.getModel().getEntryCurrentRowIndex("itementry");

        switch (key) {
        /* 订单单行 */
            case op_add:
                this.add(index);
                break;
            case op_reduce:
                this.reduce(index);
                break;
            case AUXPTY_VALUE:
                Object oQty = this.getModel().getValue("qty", index);
                Object oAuxQty = this.getModel().getValue("auxqty", index);
                BigDecimal qty = oQty == null ? BigDecimal.ZERO : (BigDecimal) oQty;
                BigDecimal auxQty = oAuxQty == null ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
                // The auxiliary selector gets the row's current quantity and auxiliary quantity,
                // with null read as 0, and its result comes back under OCDMA_SELECT_AUXPTY.
                MobileFormShowParameter mobileFormShowParameter =
                        ItemHelper.openSelectAuxpty(index, false, this.getItemId(index), this.getAuxptyId(index),
                                this.getSupplyRelationId(index), qty, auxQty);

                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
                this.getView().showForm(mobileFormShowParameter);
                break;
            case ITEMSELECT_BTN:
                final MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                final HashMap<String, Object> hashMap = new HashMap<>();
                final List<Object> marketItemIds = getMarketItemIds();
                // The item picker is limited to the keys from getMarketItemIds, passed under
                // "ids".
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);
                final CloseCallBack closeCallBack = new CloseCallBack(this, ITEMSELECT_BTN);
                showParameter.setCloseCallBack(closeCallBack);

                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    private List<Object> getMarketItemIds() {
        // All three "_id" values are unboxed to long and must be present. The query returns at
        // most 99999 item keys.
        long saleOrgId = (long) this.getModel().getValue(String.join("_", "saleorgid", "id"));
        long saleChannelId = (long) this.getModel().getValue(String.join("_", "salechannelid", "id"));
        long orderChannelId = (long) this.getModel().getValue(String.join("_", "orderchannelid", "id"));
        final List<QFilter> filters = SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
        getItemStatusQFilter(filters, saleOrgId, saleChannelId, orderChannelId);
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null,
                99999);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        switch (entryName) {
            case "itementry":
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    // Every new item row gets the default order line type, including rows added in
                    // bulk.
                    this.setValue("orderlinetypeid", this.getOrderlinetypeId(), rowIndex);// 订单行类型
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "itementry":
                // After an item row is removed, receipt amounts are recalculated and tax prices
                // are fetched again for every remaining row, using the new row count.
                this.calculateRecBillAmount("qty", -1);
                final DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                int entryCount = itemEntryColl.size();
                for(int index = 0; index < entryCount; index++) {
                    this.fetchTaxPrice(index, entryCount);
                }

                break;
            case "recentryentity":
                // Removing a receipt row refreshes the payment information.
                this.paymentInfoChange();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
        // 工具栏按钮的处理
            case op_addentry:
            case op_deleteentry:
                // Item rows cannot be added or removed while a promotion result stands; the user
                // is asked to undo the promotion first.
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpateTime != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                }
                break;
            case "close":
                // The id must be non-null here because it is unboxed to long. Only a saved order
                // opened from the cart asks whether to delete it. The close operation itself is
                // always cancelled, because the view is either closed directly or left to the
                // "close" callback.
                long billId = (long) this.getModel().getValue("id");
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                // 退出，添加提示框确认
                if (0 != billId && page_cart.equals(parentFormId)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
                    this.getView().showConfirm("订单已保存，是否删除订单并退出？",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    this.getView().close();
                }
                e.setCancel(true);
                break;
            case "submit":
            case "presubmit":
                String parentFormId1 = this.getView().getFormShowParameter().getParentFormId();
                // The duplicate check runs only for new orders opened from the order list. It
                // looks only at uniqueness records created since the start of today.
                if (OCDMA_SALEORDER_LIST.equals(parentFormId1) && !this.isEdit()) {// 是从订货申请单列表过来的
                    String uuid = (String) this.getModel().getValue("uuid");
                    final QFilter filter = new QFilter("uuid", "=", uuid);
                    filter.and("createtime", ">", DateUtil.getDayFirst(new Date()));
                    final DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorderunique", "uuid",
                            filter.toArray());
                    if (data != null) {// 判断是重复提交
                        // A matching uuid is treated as a resubmission: submission stops and the
                        // "submit" callback decides. Otherwise a fresh uuid from
                        // DB.genGlobalLongId is stored before the operation goes on.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm("有重复的订单，是否要再次提交？",
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        e.setCancel(true);
                    } else {
                        this.getModel().setValue("uuid", Long.toString(DB.genGlobalLongId()));// 生成新的唯一标识
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        switch (key) {

        /*订单单行*/
            case op_addentry:
                // Totals are recalculated before the item F7 opens on its own, so the new row can
                // be filled at once.
                this.calcOrderData();
                // 自动弹出物料
                final BasedataEdit bizItem = (BasedataEdit) this.getControl("itemid");
                if (bizItem != null) {
                    bizItem.click();
                }
                break;
            case op_deleteentry:
                this.getAlgorithm().calTotalFields();
                this.calcOrderData();
                // De-select row, UI cannot trigger it automatically
                final CardEntry cardEntry = (CardEntry) this.getView().getControl("itementry");
                // Passing an empty array clears the card-entry selection so no deleted row stays
                // marked.
                cardEntry.selectRows(new int[0], -1);
                break;

            /* 收款单分割行*/
            case op_rec_addentry:
                final BasedataEdit recItem = (BasedataEdit) this.getControl("receiptoffset");
                if (recItem != null) {
                    recItem.click();
                }
                break;
            case op_rec_deleteentry:
                // The used-amount sum of the remaining receipt rows is written before the totals
                // are recalculated.
                final BigDecimal sumUsedAmount = this.getAlgorithm().sumRecEntryUsedAmount();
                this.getModel().setValue("sumrecamount", sumUsedAmount);
                this.getAlgorithm().calTotalFields();
                break;
            case "submit":
            case "presubmit":
                // The bill is locked only after a successful submit or presubmit.
                if (e.getOperationResult().isSuccess()) {
                    // 锁单据
                    this.submitByLock();
                }
                break;
            case op_selectaddress:
                final MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_channeladdressmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                final HashMap<String, Object> hashMap = new HashMap<>();
                Object oOrderChannel = this.getModel().getValue("orderchannelid");
                // Without an order channel the address picker gets an empty channel id.
                String channelId = "";
                if (oOrderChannel != null) {
                    DynamicObject orderChannel = (DynamicObject) oOrderChannel;
                    channelId = CommonUtils.
                            convertObjectToString(DynamicObjectUtils.getPkValue(orderChannel, "orderchannel"));
                }
                hashMap.put("channelid", channelId);
                showParameter.setCustomParams(hashMap);
                final CloseCallBack closeCallBack = new CloseCallBack(this, op_selectaddress);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;

            default:
                break;
        }
    }

    /**
     * 加
     *
     * @param index
     */
    protected void add(int index) {
        // The selector form opens unless the multi-unit order parameter equals "A" and the
        // material has auxiliary properties switched off; only in that one case is the quantity
        // stepped in place below.
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        boolean isUseAuxpty = this.isUseAuxpty(index);// 启用辅助属性
        boolean isOpenSelectAuxpty =
                (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder)) || !StringUtils.equals(multiUnitOrder,
                        orgOrder);

        Object oQty = this.getModel().getValue("qty", index);
        Object oAuxQty = this.getModel().getValue("auxqty", index);
        BigDecimal qty = oQty == null ? BigDecimal.ZERO : (BigDecimal) oQty;
        BigDecimal auxQty = oAuxQty == null ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
        if (isOpenSelectAuxpty) {
            MobileFormShowParameter mobileFormShowParameter =
                    ItemHelper.openSelectAuxpty(index, true, this.getItemId(index), this.getAuxptyId(index),
                            this.getSupplyRelationId(index), qty, auxQty);

            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
            this.getView().showForm(mobileFormShowParameter);
            return;
        }
        // The rule map must hold both "qty" and "minqty"; a missing key fails at the compareTo
        // calls.
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");// 默认数量
        // Zero values fall back in a chain: default 0 becomes 1, and minimum 0 becomes the
        // default. With default 5 and minimum 10, quantity 0 becomes 10 and quantity 10 becomes
        // 15. With both at 0, quantity 0 becomes 1 and quantity 3 becomes 4.
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");// 起订数量
        orderMinQty = orderMinQty.compareTo(BigDecimal.ZERO) == 0 ? orderQty : orderMinQty;
        // 加数量时，如果当前【数量】为空或者0,那么赋值：起订数量（起订数量为0 ，则=默认数量，默认数量为0，则=1) ；如果【数量】不等于0,那么， 【当前数量】 +或- 【默认数量】
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue("qty", orderMinQty, index);
        } else {
            this.getModel().setValue("qty", qty.add(orderQty), index);
        }
    }

    protected void reduce(int index) {
        // Same selector rule as add, but the current auxiliary property id is not passed here; 0
        // is sent in its place.
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        boolean isUseAuxpty = this.isUseAuxpty(index);// 启用辅助属性
        boolean isOpenSelectAuxpty =
                (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder)) || !StringUtils.equals(multiUnitOrder,
                        orgOrder);

        Object oQty = this.getModel().getValue("qty", index);
        Object oAuxQty = this.getModel().getValue("auxqty", index);
        BigDecimal qty = oQty == null ? BigDecimal.ZERO : (BigDecimal) oQty;
        BigDecimal auxQty = oAuxQty == null ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
        if (isOpenSelectAuxpty) {
            MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, true,
                    this.getItemId(index), 0, this.getSupplyRelationId(index), qty, auxQty);

            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
            this.getView().showForm(mobileFormShowParameter);
            return;

        }
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");// 默认数量
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        // The minimum is not defaulted here as it is in add, so a zero minimum lets any
        // non-negative result stand.
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");// 起订数量
        // 减数量时， 如果当前【数量】-【默认数量】<当前【起订数量】，那么将【数量】清0.否则【数量】-【默认数量】
        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue("qty", newQty, index);
    }

    private boolean isUseAuxpty(int index) {
        // A row must exist at the index. Without a material, auxiliary properties count as off.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("itementry", index);
        DynamicObject material = entryRowEntity.getDynamicObject("materialid");
        return material != null && material.getBoolean("isuseauxpty");
    }

}
