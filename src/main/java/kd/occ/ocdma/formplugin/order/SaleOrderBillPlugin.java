/*
 * Runs the mobile sale-order application page in three modes. afterCreateNewData either shows a
 * saved order, reloads one for editing under a data mutex, or builds a new one from cart rows or a
 * copied order; for a new order, initBaseData then fills the header and prices every row in one
 * batch. While the user edits, propertyChanged recalculates quantities, prices, combination
 * sub-rows, receipt-offset rows and totals after each field change. Submitting goes through
 * submitByLock, which throttles repeat submits with a per-page distributed lock, saves through
 * saveOrder and buildSaleOrder, may run automatic promotion matching, and then submits. The paths
 * share state through the cached order field, the inherited triggerChangeEvent flag, and the
 * autoedititementry, autodeleterow and promotionupatetime fields.
 */
package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.AuxptyHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.common.MobDataMutexHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PolicySubItem;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;
import kd.occ.ocbase.common.entity.b2b.Auxpty;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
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
     * Wait passed to tryLock in getSubmitTime: 60 * 1000 = 60000. The same lock is taken and
     * released on every submit attempt from this page.
     */
    private static final long DLOCK_TIME = 60 * 1000;
    /**
     * Prefix for createDLock, which appends the page id. Each open page therefore throttles its
     * own submits, and two pages never wait on each other.
     */
    private static final String DLOCKKEY = "kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin";


    /*************************按钮***************************************************************/

    // 收款单
    private static final String op_rec_addentry = "rec_newentry";// 收款单新增分割行
    /**
     * After this operation, afterDoOperation resets sumrecamount to the algorithm's sum of used
     * amounts and recomputes the totals from it.
     */
    private static final String op_rec_deleteentry = "rec_deleteentry";// 收款单删除分割行
    /**
     * Close-callback id shared by add, reduce and the label click. closedCallBack reads index,
     * auxpty, qty and auxqty from the returned map and writes them to that row, with qty last.
     */
    private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";//辅助属性返回标识
    /**
     * Click key of the card label whose text setAuxptyValue fills with the row's auxiliary
     * property name. Clicking it opens the picker with the increment flag false and the row's
     * current property.
     */
    private static final String AUXPTY_VALUE = "auxpty_value";//辅助属性文本点击标识
    /**
     * Used both as the click key that opens the floating item list, limited to the ids from
     * getMarketItemIds, and as the close-callback id under which each chosen id becomes a new row.
     */
    private static final String ITEMSELECT_BTN = "itemselect_btn";
    /**
     * Handled entirely in beforeClick. With promotionupatetime empty it saves and matches at once;
     * otherwise it first asks whether to drop the applied promotions and match again.
     */
    private static final String BTN_PROMOTION = "btnpromotion";
    /**
     * Handled in beforeClick: applied promotions are undone straight away without a confirm, or
     * the click is refused with a tip when promotionupatetime is empty.
     */
    private static final String BTN_CLOSEPROMOTION = "btn_closepromotion";
    /**
     * Toolbar add-row operation. beforeDoOperation refuses it while promotions are applied, and
     * afterDoOperation opens the item selector on the new row.
     */
    private static final String op_addentry = "addentry";
    /**
     * Delete-row operation and button key. beforeClick clears autodeleterow before it, so
     * beforeDeleteRow treats the deletion as started by the user.
     */
    private static final String op_deleteentry = "deleteentry";
    /**
     * Click keys handled in click; both act on the current itementry row through add and reduce,
     * which may open the auxiliary-property picker instead.
     */
    private static final String op_add = "add";
    private static final String op_reduce = "reduce";
    /**
     * Operation whose afterDoOperation opens the channel address picker; the chosen address comes
     * back to closedCallBack under this same id.
     */
    private static final String op_selectaddress = "selectaddress";// 选择收货地址
    private static final String F_receiveaddressid = "receiveaddressid";

    private static final String EF_unitname = "unitname";// 基本单位
    private static final String EF_itemamt = "itemamt";// 应收金额

    private static final String F_incdeduction = "incdeduction";

    /**
     * Row field holding the saved order entry id. buildItemEntryData uses it to decide whether a
     * page row reuses a saved row or becomes a new one.
     */
    private static final String EF_entryid = "entryid";

    /**
     * Value getSourceApp returns when the outermost oc page's entity id starts with ocdma;
     * buildHeaderData writes the result to sourceapply on new orders.
     */
    private static final String sourceapply_ocdma = "2";
    /**
     * Returned by getSourceApp for any other oc root page; getIsFromOCSAA compares against it to
     * choose status code 3 in addItemStatusQFilter.
     */
    private static final String sourceapply_ocsaa = "4";

    /**
     * Parent form id that turns on the duplicate-submission check in beforeDoOperation, makes
     * getNewUuid reuse the source order's uuid, and stops forceuuid in saveOrder.
     */
    private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";// 订货申请单
    /**
     * Parent form id for which afterCreateNewData fills rows from the cart. submit treats the
     * order as coming from the cart when the cartids parameter is present.
     */
    private static final String OCDMA_CART = "ocdma_cart";// 购物车
    /**
     * Same value as OCDMA_CART. beforeDoOperation uses it to offer deleting an already saved order
     * when the page is closed.
     */
    private static final String page_cart = "ocdma_cart";
    /**
     * Form opened by showPromotionPresentForm so the user can choose gifts; the result returns
     * under PRESENT_SELECT or PRESENT_SELECT_SUBMIT.
     */
    private static final String page_promotion = "ocdma_saleorder_gift";
    /**
     * Close-callback id when the gift choice started from the promotion button; the choice is
     * applied and nothing more happens.
     */
    private static final String PRESENT_SELECT = "present_select";// 赠品
    /**
     * Close-callback id when the gift choice started from the submit path; after the choice is
     * applied the order is saved and submitted.
     */
    private static final String PRESENT_SELECT_SUBMIT = "present_select_submit";// 赠品

    /**
     * viewOrder adds a receipt row's used amount to incdeduction only when both its receipt offset
     * id and its account type id equal these two values.
     */
    private static final Long receiptOffsetId = 1026781252864431104L;// 收款单抵扣项ID
    private static final Long accountTypeId = 1027343189390260224L;// 收款单账户类型ID

    /**
     * Multi-unit order parameter value compared in add, reduce and setItemEntityFieldInfo. Only
     * under A with a material that does not use auxiliary properties does the quantity change
     * inline instead of opening the picker.
     */
    private static final String orgOrder = "A";
    private static final String channelOrder = "B";

    /**
     * Cached by getOrder and read by getAlgorithmForMobile.
     * Holds the order loaded for editing; null until getOrder() runs.
     */
    DynamicObject order = null; // 编辑订单时，订单数据

    /**
     * Created lazily by getAlgorithm from the current view and then reused, so totals and change
     * recalculation share one instance.
     */
    private SaleOrderAlgorithmForForm orderAlgo = null;

    /**
     * Created once by getAlgorithmForMobile from the order reference held at that moment.
     * buildSaleOrder makes the call only after order has been set.
     */
    private SaleOrderAlgorithmForMobile orderAlgoForMobile = null;

    /**
     * The qty branch of propertyChanged splits the message from getOrderQuantityMsg on this same
     * character: text before it, suggested quantity after it.
     */
    private static final String SPLITKEY = "&";

    /**
     * Extension implementations registered under this key are reached through the ISaleOrderMoblie
     * interface.
     * Extension point for the mobile sale-order page; registered implementations run through
     * callAfter once loading or initialisation finishes.
     */
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
            "occ.ocdma.ocdma_saleorder_add.ext", null);

    /**
     * calTotalFields, calByChange and sumRecEntryUsedAmount all go through this one cached
     * algorithm, which is bound to this plugin's view.
     */
    private SaleOrderAlgorithmForForm getAlgorithm() {
        if (orderAlgo == null) {
            orderAlgo = new SaleOrderAlgorithmForForm(this.getView());
        }
        return orderAlgo;
    }

    /**
     * Returns the cached instance on later calls, so replacing the order field afterwards does not
     * rebind it.
     */
    private SaleOrderAlgorithmForMobile getAlgorithmForMobile() {
        if (orderAlgoForMobile == null) {
            orderAlgoForMobile = new SaleOrderAlgorithmForMobile(order);
        }
        return orderAlgoForMobile;
    }

    /**
     * Caches the saved order only when the page has a non-zero id. A null or 0 id returns null
     * without caching, so a call made after saveOrder has set the id loads the order then.
     */
    private DynamicObject getOrder() {
        if (order == null) {
            Object orderId = this.getValue("id");
            if (orderId == null || (Long) orderId == 0L) {
                return null;
            }
            order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        }
        return order;
    }

    /**
     * View mode registers nothing, so its buttons and F7 fields get no handlers from this plugin.
     * In other modes the eight click keys and five F7 fields are wired here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!isView()) {
            addClickListeners(new String[]{op_addentry, op_deleteentry, op_add, op_reduce, BTN_PROMOTION,
                                        BTN_CLOSEPROMOTION, AUXPTY_VALUE, ITEMSELECT_BTN
            });

            addF7Listener(this,
                    new String[]{"itemid", F_receiveaddressid, "invoeicetakerid", "receiptoffset", "orderlinetypeid"});
        }
    }

    /**
     * Runs before click and can cancel it. For the two promotion buttons all of the work is done
     * here rather than in click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case op_deleteentry:
                // Marks the coming deletion as user-started. beforeDeleteRow asks about undoing
                // promotions only when this flag is false.
                this.setValue("autodeleterow", false);
                break;
            case BTN_PROMOTION:
                Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
                // No promotions applied yet: the order is saved with automatic promotion ignored
                // and then matched as a button call, so the match outcome is shown as a tip.
                if (promotionUpdateTime == null) {
                    this.saveOrder(true);
                    matchPromotion(true);
                } else {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
                    this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算，"
                            + " 请确认是否继续？",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The click is cancelled while the confirm is open. A Yes in confirmCallBack
                    // undoes the promotions, saves the order and matches again.
                    evt.setCancel(true);
                }
                break;
            case BTN_CLOSEPROMOTION:
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpateTime == null) {
                    this.getView().showTipNotification("订单未执行任何促销，"
                            + " 无法撤消促销。");
                    evt.setCancel(true);
                } else {
                    // No confirmation here: promotion rows, promotion item rows and the promotion
                    // timestamp are removed straight away, and discounts are restored.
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
        // The current itementry row is read before the switch; it is the row that add, reduce and
        // the auxiliary-property picker act on.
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
                // Null quantities are passed as zero. Unlike add and reduce, the picker opens with
                // the increment flag false and the row's current auxiliary property.
                Object oQty = this.getModel().getValue("qty", index);
                Object oAuxQty = this.getModel().getValue("auxqty", index);
                BigDecimal qty = oQty == null ? BigDecimal.ZERO : (BigDecimal) oQty;
                BigDecimal auxQty = oAuxQty == null ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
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
                final HashMap<String, Object> customParams = new HashMap<>();
                // The floating list offers only items that pass the sale org, channel and
                // item-status filters, up to 99999 ids.
                final List<Object> marketItemIds = getMarketItemIds();
                customParams.put("ids", marketItemIds);
                showParameter.setCustomParams(customParams);
                showParameter.setCloseCallBack(new CloseCallBack(this, ITEMSELECT_BTN));

                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    /**
     * Reads the three header ids through their _id keys; the casts to primitive long need all
     * three fields to hold a value.
     */
    private List<Object> getMarketItemIds() {
        long saleOrgId = (long) this.getModel().getValue(String.join("_", "saleorgid", "id"));
        long saleChannelId = (long) this.getModel().getValue(String.join("_", "salechannelid", "id"));
        long orderChannelId = (long) this.getModel().getValue(String.join("_", "orderchannelid", "id"));
        final List<QFilter> filters = SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
        // The item-status filter code depends on whether the page chain started on the ocsaa side;
        // see addItemStatusQFilter.
        addItemStatusQFilter(filters, saleOrgId, saleChannelId, orderChannelId);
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
                    // Every new item row gets the default line type: a fixed id when the order has
                    // a sale channel, otherwise the inherited default from getOrderlinetypeId.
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
                // Index -1 makes calculateRecBillAmount skip its per-row part but still blank and
                // rebuild every receipt-offset row from the item rows that remain.
                this.calculateRecBillAmount("qty", -1);
                int entryCount = this.getModel().getEntryEntity("itementry").size();
                // Each remaining row is priced again; in merged pricing rows of the same item are
                // priced together, so removing one can change the others.
                for(int index = 0; index < entryCount; index++) {
                    this.fetchTaxPrice(index, entryCount);
                }

                break;
            case "recentryentity":
                // Payment rows are rebuilt from the receipt rows that are still present.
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
                // Adding or deleting rows is refused while promotions are applied. The empty
                // custom value tells confirmCallBack to undo promotions without restoring any
                // field value.
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpateTime != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                }
                break;
            case "close":
                // The cast needs the id field to hold a value; 0 means the order has never been
                // saved.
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
                // The standard close is always cancelled, because closing is done here or in the
                // confirm callback.
                e.setCancel(true);
                break;
            case "submit":
            case "presubmit":
                String parentFormId1 = this.getView().getFormShowParameter().getParentFormId();
                // Only new orders opened from the order list are checked. Their uuid was copied
                // from the source order by getNewUuid, so a uniqueness record with that uuid
                // created since the start of today is treated as a repeat.
                if (OCDMA_SALEORDER_LIST.equals(parentFormId1) && !this.isEdit()) {// 是从订货申请单列表过来的
                    String uuid = (String) this.getModel().getValue("uuid");
                    final QFilter filter = new QFilter("uuid", "=", uuid);
                    filter.and("createtime", ">", DateUtil.getDayFirst(new Date()));
                    final DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorderunique", "uuid",
                            filter.toArray());
                    if (data != null) {// 判断是重复提交
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm("有重复的订单，是否要再次提交？",
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // Cancelled while asking. Yes in confirmCallBack assigns a fresh uuid and
                        // goes straight to submitByLock.
                        e.setCancel(true);
                    } else {
                        // No repeat found: a fresh global id replaces the copied uuid before the
                        // operation continues.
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
                // Rows are recounted first, then the item field is clicked so its selector opens
                // on the new row. closedCallBack has an itemid branch that fills the row, or
                // clicks the delete button on an empty choice.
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
                cardEntry.selectRows(new int[0], -1);
                break;

            /* 收款单分割行*/
            case op_rec_addentry:
                // A new receipt row opens the receipt-offset selector at once; its filter in
                // beforeF7Select hides offsets already used on other rows.
                final BasedataEdit recItem = (BasedataEdit) this.getControl("receiptoffset");
                if (recItem != null) {
                    recItem.click();
                }
                break;
            case op_rec_deleteentry:
                // sumrecamount is set to the algorithm's sum of used amounts first, because the
                // totals recalculated next read it.
                final BigDecimal sumUsedAmount = this.getAlgorithm().sumRecEntryUsedAmount();
                this.getModel().setValue("sumrecamount", sumUsedAmount);
                this.getAlgorithm().calTotalFields();
                break;
            case "submit":
            case "presubmit":
                // Only a successful form operation reaches submitByLock, which does the real save
                // and submit through the service layer.
                if (e.getOperationResult().isSuccess()) {
                    // 锁单据
                    this.submitByLock();
                }
                break;
            case op_selectaddress:
                final MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_channeladdressmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                final HashMap<String, Object> customParams = new HashMap<>();
                // The address picker gets the pk of the order channel's orderchannel property, or
                // an empty string when no order channel is set.
                Object oOrderChannel = this.getModel().getValue("orderchannelid");
                String channelId = "";
                if (oOrderChannel != null) {
                    DynamicObject orderChannel = (DynamicObject) oOrderChannel;
                    channelId = CommonUtils.
                            convertObjectToString(DynamicObjectUtils.getPkValue(orderChannel, "orderchannel"));
                }
                customParams.put("channelid", channelId);
                showParameter.setCustomParams(customParams);
                showParameter.setCloseCallBack(new CloseCallBack(this, op_selectaddress));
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
        // The auxiliary-property picker opens instead of changing the quantity when the material
        // uses auxiliary properties under parameter A, or whenever the parameter is anything other
        // than A. Its result comes back through closedCallBack with the increment flag set.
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
        // Expects the rule map to contain both qty and minqty. A zero default becomes 1, and a
        // zero minimum falls back to the default.
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");// 默认数量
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
        // Same picker rule as add, but here the picker opens with auxiliary property 0 rather than
        // the row's current one.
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
        // The minimum is not defaulted here, so with a zero minimum any result of 0 or more is
        // kept and only negative results are cleared.
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");// 起订数量
        // 减数量时， 如果当前【数量】-【默认数量】<当前【起订数量】，那么将【数量】清0.否则【数量】-【默认数量】
        BigDecimal newQty = qty.subtract(orderQty);
        // Example: default 2, minimum 5. From 9 the row drops to 7. From 6 the result 4 is below
        // 5, so the quantity becomes 0. With minimum 0, 1 minus 2 gives -1 and also becomes 0.
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue("qty", newQty, index);
    }

    /**
     * False when the row has no material, so such rows never open the picker through this check.
     */
    private boolean isUseAuxpty(int index) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("itementry", index);
        DynamicObject material = entryRowEntity.getDynamicObject("materialid");
        return material != null && material.getBoolean("isuseauxpty");
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        if("itementry".equals(prop.getName())){
            int[] selectIndex = e.getRowIndexs();
            // 复合商品的子件，不允许删除
            for(int rowIndex :selectIndex){
                DynamicObject entry = getModel().getEntryRowEntity("itementry", rowIndex);
                if(entry.getLong("combineparentid")!=0){
                    e.setCancel(true);

                    this.getView().showTipNotification("不能删除组合商品子件。");
                    return;
                }
            }

            // With autodeleterow false the deletion came from the user. If promotions are applied
            // it is refused, the flag is set, and the confirm decides whether promotions are
            // undone.
            boolean autoDeleteRow = this.getBooleanValue("autodeleterow");
            if(!autoDeleteRow){// 非自动删除行
                Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
                if(promotionUpateTime != null){
                    this.setValue("autodeleterow", true);
                    e.setCancel(true);
                    // 删除订单项前，确认是否取消促销匹配
                    this.showCancelmatchPromotionConfirm("");
                    return;
                }
            }

            // Sub-items are removed together with the selected rows in one delete, since removing
            // them first would shift a selected row that follows them. The delete in progress is
            // cancelled and its after-delete handling runs here.
            if (!this.getDeleteIndexSet(selectIndex, false).isEmpty()) {
                e.setCancel(true);
                this.removeCombineEntry(selectIndex, true);
                this.afterDeleteRow(new AfterDeleteRowEventArgs(prop, selectIndex));
            }

        }else if("recentryentity".equals(prop.getName())) {
            // Each selected row whose receipt offset has type 2 cancels the deletion and shows its
            // own message, because the loop does not stop at the first one.
            int[] rowIndexs = e.getRowIndexs();
            for(int rowIndex:rowIndexs){
                DynamicObject offsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffset", rowIndex);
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
        // With deleteCurrentRow true, the selected rows and all their sub-rows are deleted in a
        // single deleteEntryRows call inside beginInit and endInit, and updateView then redraws
        // the card entry.
        Set<Integer> deleteIndexSet = this.getDeleteIndexSet(currentRowIndexs,deleteCurrentRow);
        if(!CommonUtils.isNull(deleteIndexSet)){
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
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
        // Only rows with a positive pk can have children, and only rows after the parent are
        // scanned. Example: five rows, parent at row 1 with pk P, rows 2 and 3 holding
        // combineparentid P. The scan covers rows 2 to 4 and returns {1, 2, 3}, or {2, 3} when
        // deleteCurrentRow is false. The set merges duplicates from overlapping selections.
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for(int currentRowIndex : currentRowIndexs) {
            DynamicObject rowInfo = this.getRowInfo("itementry",currentRowIndex);
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            if(deleteCurrentRow){
                deleteIndexSet.add(currentRowIndex);

            }
            if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0) {
                int index=1;
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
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
        // Returns at once while triggerChangeEvent is false; viewOrder and
        // createRecEntityNewEntryRow clear it while they fill fields. Only the first change-set
        // entry is read.
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = this.getRowIndex(e);

        // When the field needs confirmation to undo applied promotions, the old value is written
        // back and nothing else runs. The confirm callback later writes either the old or the new
        // value.
        if (this.cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
            this.setValue(key, oldValue, rowIndex, false);
            return;
        }

        switch (key) {
            case "itemid": {
                DynamicObject goodItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A cleared item empties the row's price and amount fields and recounts the
                // totals, then returns before the algorithm, price fetch and receipt updates
                // below.
                if (goodItem == null) {
                    // 清空订单项
                    clearItemData(rowIndex);
                    calcOrderData();
                    return;
                }
                // A new item fills material, unit, tax rate and the picker flag; its price is
                // fetched later by fetchTaxPrice through the itemid key.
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
                // isAdd tells getOrderQuantityMsg whether the quantity went up or down; an
                // unchanged value counts as up.
                boolean isAdd = true;
                if (itemQty.compareTo(oldItemQty) < 0) {
                    isAdd = false;
                }
                boolean isPresent = (Boolean) this.getValue("ispresent", rowIndex);
                long parentEntryId = (Long) this.getValue("combineparentid", rowIndex);
                String errorMsg = this.getOrderQuantityMsg(rowIndex,unitName, itemQty, isAdd);
                // Gifts and combination sub-rows skip the order-quantity rule. Example: the
                // message text&10 after typing 7. Under strong control 10 is written back and the
                // handler returns. Without it the tip is shown and 7 is kept and recalculated,
                // while a typed 0 or below is replaced by 1 and the handler returns.
                if (!isPresent && parentEntryId == 0 && !kd.occ.ocbase.common.util.StringUtils.isEmpty(errorMsg)) {
                    BigDecimal typedQty = itemQty;
                    itemQty = new BigDecimal(errorMsg.split("&")[1]);
                    errorMsg = errorMsg.split("&")[0];
                    if(SysParamsUtil.isOrderQuantityStrongControl()){
                        this.setValue("qty", itemQty, rowIndex, true);
                    }else {
                        if (typedQty.compareTo(BigDecimal.ZERO) <= 0) {
                            itemQty = BigDecimal.ONE;
                            this.setValue("qty", itemQty, rowIndex, true);
                        }
                    }
                    this.getView().showTipNotification(errorMsg);
                    // A written-back quantity has recomputed the row itself; a kept one goes on to
                    // the recalculation below.
                    if (SysParamsUtil.isOrderQuantityStrongControl() || typedQty.compareTo(BigDecimal.ZERO) <= 0) {
                        return;
                    }
                    itemQty = typedQty;
                }

                // 辅数量
                if (SysParamsUtil.getIsAuxUnitOrder()) {
                    DynamicObject auxunit = (DynamicObject) this.getValue("auxunit", rowIndex);
                    DynamicObject material = (DynamicObject) this.getValue("materialid", rowIndex);
                    if (unit != null && auxunit != null && material != null) {
                        BigDecimal assistQty = UnitConvertHelper.calculateDestQty(itemQty, material.getLong("id"),
                                unit.getLong("id"), auxunit.getLong("id"));
                        this.setValue("auxqty", assistQty, rowIndex, true);
                    }

                }

                // 组合商品子件
                this.setCombineItemQty(itemQty, rowIndex);

                break;
            case "ispresent":
                // Switches price and discount fields and the line type between gift and normal;
                // see setPriceByPresent.
                this.setPriceByPresent(rowIndex);
                break;
            case "receiptoffset":
                // The account type follows the chosen receipt offset's money account.
                this.setValue("accounttype", DynamicObjectUtils.getPkValue(this.getF7Value("receiptoffset", rowIndex), "moneyaccountid"), rowIndex);
                break;
            case "auxptyid":
                // Refreshes the card label text, then sets triggerChangeEvent back to true.
                this.setAuxptyValue(rowIndex);
                triggerChangeEvent = true;
                break;
            case "invoicetype":
                this.setFieldMustInputByInvoiceType();
                break;
            case "usedamount":
                // Order matters: the entered amount is checked and may be reverted, then rows
                // outside the item line types' accounts are cleared, and the payment rows are
                // rebuilt from what remains.
                this.usedAmountChange(oldValue, rowIndex);
                this.clearPaymentRecEntry();
                this.paymentInfoChange();
                break;
            case "billamount":
                // Fills used amount, isenough and the tip text by comparing the bill amount with
                // the available balance; see setTipMsgByBillAmount.
                this.setTipMsgByBillAmount(rowIndex);
                break;
            case "orderlinetypeid":
                // An emptied line type falls back to the default, and then the enabled state of
                // every row's line type is recomputed.
                if(newValue == null){
                    this.setValue("orderlinetypeid" , this.getOrderlinetypeId(),rowIndex);
                }
                this.setOrderLineTypeEnable();
                break;
        }


        // Every change that reaches here, header fields included, goes through the algorithm. The
        // helpers that follow each act only for the keys they list and ignore the rest.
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
        // Only a combination parent row (combination id set, no parent entry, an entry id of its
        // own) passes its quantity down.
        if (combineItemId != 0 && combineParentId == 0 && entryRow.getLong("id") != 0) {

            long entryId = entryRow.getLong("id");
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("itementry");
            for(DynamicObject entry : entryList){
                if(entry.getLong("combineparentid") == entryId){
                    int rowId = entryList.indexOf(entry);
                    // Example: parent qty 3 and a child subitemqty of 2 give the child qty 6.
                    // indexOf supplies the child's row index.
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
        // The status is cached before branching. View mode fills the page and returns, so receipt
        // rows, totals and submit-button setup below are skipped.
        if (this.isView()) {// 打开单据界面
            this.viewOrder();
            return;
        } else if (this.isEdit()) {// 修改订单
            // The order is loaded and the page filled first, then the edit mutex is taken. If it
            // cannot be taken, the user is sent to the order list and the rest is skipped.
            this.modifyOrder();

            // 业务锁检测修改页面
            String billNo = (String) this.getModel().getValue("billno");
            long orderId = (long) this.getModel().getValue("id");
            if (!super.createDataMutex("ocbsoc_saleorder", billNo, orderId + "", true)) {
                this.toOrderList(this.getView());
                return;
            }

        } else if (this.isAddNew()) {// 新增
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // Rows come from the cart or from a copied order depending on the parent page; in both
            // cases initBaseData then fills the header and prices all rows in one batch.
            if (OCDMA_CART.equals(parentFormId)) {// 从购物车新增订单
                this.loadOrderFromCart();
            } else if (OCDMA_SALEORDER_LIST.equals(parentFormId)) {// 从订单页面新增订单
                this.loadOrderFromList();
            }

            // 初始化基础数据
            this.initBaseData();

        }

        // Shared tail for edit and new. Receipt rows are recomputed, which blanks their used
        // amounts, and then totals and counts are recalculated.
        this.initRecEntryEntity();

        this.getAlgorithm().calTotalFields();

        calcOrderData();

        // Because the receipt recomputation cleared every used amount, the edited order's saved
        // amounts are written back by row index. The indexes line up because modifyOrder created
        // the receipt rows in saved order.
        if (this.isEdit()) {
            DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
            if (recEntries != null && !recEntries.isEmpty()) {
                for (int i = 0; i < recEntries.size(); i++) {
                    DynamicObject recEntry = recEntries.get(i);
                    this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), i);
                }
            }
        }

        // Payment rows are rebuilt from the receipt rows that now have a positive used amount.
        this.paymentInfoChange();

        //控制显示
        boolean enablePresubmit = SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder");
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
            // Each row's auxiliary-property label is refreshed after binding.
            this.setAuxptyValue(i);
        }
        // 初始化控制订单项字段是否可录入
        this.setFieldEnableAndVisible();
        // Outside the view entity, balances are recomputed for every receipt row with the
        // orderchannelid key, and the entry is redrawn.
        if(!"ocdma_saleorder_view".equals(this.getView().getEntityId())) {
            DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
            if (!CommonUtils.isNull(recEntityColl)) {
                this.getRebateAccountAmountInfo("orderchannelid", 0);
                this.getView().updateView("recentryentity");
            }
        }
    }

    /**
     * 获取返利账户可用余额
     */
    private void setAvailableBalance(DynamicObject accountTypeDynObj, int rowIndex){
        // Looks up the balance of this row's account type by settle org, the balance channel and
        // its customer, the sale channel and the settle currency, and writes it to
        // availablebalance.
        long accountId = DynamicObjectUtils.getPkValue(accountTypeDynObj);
        long settleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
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
        // Pools come from the occba rebate pool service, given the page data entity. For each
        // receipt row every pool of the same account type counts when the row uses nothing, and
        // only its own pool when it does. Example: pools P1 with 100 and P2 with 50 for type T. A
        // row using 0 shows 150 and gets P1 if it has no pool; a row using 30 from P2 shows 50.
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // rowIndex counts rows in collection order and is used as the page row index.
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
                        if(usedAmount.compareTo(BigDecimal.ZERO)==0 || ( usedAmount.compareTo(BigDecimal.ZERO)!=0 && balanceId == DynamicObjectUtils.getPkValue(recEntryDynObj,"cashpoolid"))) {
                            availableBalanceAmount = availableBalanceAmount.add(balanceDynObj.getBigDecimal("availablebalance"));
                        }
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

            rowIndex += 1;


        }

    }

    /**
     * 计算返利账户可用余额，并锁定预付款类型的收款抵扣行
     */
    private void getRebateAccountAmountInfo(String key, int rowIndex){
        // 触发可用余额计算的字段
        switch (key){
            // Only these six keys refresh balances. Both callers pass orderchannelid and row 0,
            // which refreshes every receipt row. The rebate-amount parameter takes precedence over
            // the balance-model parameter.
            case "salechannelid":
            case "accounttypeid":
            case "settlecurrencyid":
            case "settleorgid":
            case "orderchannelid":
            case "balancechannelid":{
                boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
                boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
                if (isuserebateamount) {
                    // 计算当前分录行账户可用余额
                    if("accounttypeid".equals(key)){
                        DynamicObject accountTypeDynObj = this.getEntryF7Value("recentryentity", "accounttype", rowIndex);
                        this.setAvailableBalance(accountTypeDynObj,rowIndex);
                    }else{
                        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
                        rowIndex = 0;
                        for(DynamicObject recEntryDynObj : recEntryColl){
                            DynamicObject accountTypeDynObj = recEntryDynObj.getDynamicObject("accounttype");
                            this.setAvailableBalance(accountTypeDynObj,rowIndex);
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
                    boolean isPayment = "2".equals(DynamicObjectUtils.getString(this.getEntryF7Value("recentryentity", "receiptoffset", i),"type"));
                    if(isPayment){
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"receiptoffset","usedamount"});
                    }

                }

            }

            break;
        }

    }

    private void modifyOrder() {
        // The order id comes from the orderId page parameter. Setting id first lets getOrder load
        // and cache the saved order that every line below reads.
        long orderId = (Long) this.getParameter("orderId");
        this.getModel().setValue("id", orderId);
        this.getOrder();
        this.setValue("billno", this.order.get("billno"));
        this.setValue("orderdate", this.order.get("orderdate"));
        this.setValue("uuid", this.order.get("uuid"));
        DynamicObjectCollection itemEntry = this.order.getDynamicObjectCollection("itementry");
        // The header address is taken from the first saved item row, so the saved order needs at
        // least one item row.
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
        // 返利账户类型
        this.setValue("rebateaccounttype", this.order.get("rebateaccounttype"));
        // 加载扩展字段
        MobExtendHelper.loadMobExtend(getModel(), getView().getEntityId(), this.order, "ocbsoc_saleorder");
        // The extension map pairs a page field key with a saved-order field key. Values are copied
        // only where both sides have the property.
        Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(getView().getEntityId(),
                "ocbsoc_saleorder");
        if (!itemEntry.isEmpty()) {
            // Rows are created in one batch. The saved entry id written onto each row object keeps
            // parents and children linked, since children's combineparentid is copied as saved;
            // the entryid field set below lets buildItemEntryData reuse the saved row.
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("itementry", itemEntry.size());
            DynamicObjectCollection pageItemData = getModel().getEntryEntity("itementry");
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");
                // 加载订单分录id
                getModel().getEntryRowEntity("itementry", rowIndex).set("id", item.getLong("id"));
                this.setValue("itemid", itemId, rowIndex);
                this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
                this.setValue("materialid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "materialid"), rowIndex);
                this.setValue("unit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "unit"), rowIndex);
                this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);
                // Quantities come from the approved columns, not the requested ones.
                this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                this.setValue("ispromotion", item.getBoolean("ispromotion"), rowIndex);
                this.setValue("isjoinpromotion", item.getBoolean("isjoinpromotion"), rowIndex);
                this.setValue("ispresent", item.getBoolean("ispresent"), rowIndex);
                this.setValue("entryid", item.getPkValue(), rowIndex);
                // setItemEntityFieldInfo derives material, unit and tax rate again from the item,
                // after the saved values above were written. The saved prices and discounts are
                // then restored and the row is recalculated from taxprice.
                this.setItemEntityFieldInfo(rowIndex);
                // 回填价格及折扣后重新计算
                this.setValue("taxprice", item.getBigDecimal("taxprice"), rowIndex);
                this.setValue("standardprice", item.getBigDecimal("standardprice"), rowIndex);
                this.setValue("lowestprice", item.getBigDecimal("lowestprice"), rowIndex);
                this.setValue("pricediscount", item.getBigDecimal("pricediscount"), rowIndex);
                this.setValue("oldpricediscount", item.getBigDecimal("oldpricediscount"), rowIndex);
                this.setValue("promotiondiscount", item.getBigDecimal("promotiondiscount"), rowIndex);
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
                    // The first page row stands in for the row type, since every row of an entry
                    // shares one type.
                    if (pageItemData.get(0).containsProperty(extCols.getKey()) && item.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), item.get(extCols.getValue()), rowIndex);
                    }
                }
                this.setItemAmount(rowIndex);
            }
        }
        // 促销更新时间: set after the rows, so loading them does not ask to undo the promotions
        this.setValue("promotionupatetime", this.order.get("promotionupatetime"));
        DynamicObjectCollection promotionEntries = this.order.getDynamicObjectCollection("promotion_entry");
        if (promotionEntries != null && !promotionEntries.isEmpty()) {
            // Promotion rows keep their saved ids, as the item rows do.
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("promotion_entry", promotionEntries.size());
            DynamicObjectCollection pageItemData = getModel().getEntryEntity("promotion_entry");
            for (int i = 0; i < promotionEntries.size(); i++) {
                int rowIndex = rowIndexes[i];
                DynamicObject promotionEntry = promotionEntries.get(i);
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
                    if (pageItemData.get(0).containsProperty(extCols.getKey()) && promotionEntry.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), promotionEntry.get(extCols.getValue()), rowIndex);
                    }
                }
            }
        }

        DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
        if (recEntries != null && !recEntries.isEmpty()) {
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("recentryentity", recEntries.size());
            DynamicObjectCollection pageEntryData = getModel().getEntryEntity("recentryentity");
            for (int i = 0; i < recEntries.size(); i++) {
                int rowIndex = rowIndexes[i];
                DynamicObject recEntry = recEntries.get(i);
                //应收类型
                this.setValue("receiptoffset",
                        DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "receiptoffsetid"), rowIndex);
                this.setValue("accounttype",
                        DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "accounttypeid"), rowIndex);
                this.setValue("billamount", recEntry.getBigDecimal("billamount"), rowIndex);
                // Used amounts are written with the false flag here; afterCreateNewData writes
                // them again after the receipt recomputation.
                this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), rowIndex, false);
                this.setValue("tipmsg", recEntry.get("tipmsg"), rowIndex);
                this.setValue("isenough", recEntry.get("isenough"), rowIndex);
                this.setValue("cashpoolid", recEntry.get("cashpoolid"), rowIndex);
                // 加载扩展字段
                for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                    if (pageEntryData.get(0).containsProperty(extCols.getKey()) && recEntry.containsProperty(extCols.getValue())) {
                        setValue(extCols.getKey(), recEntry.get(extCols.getValue()), rowIndex);
                    }
                }
            }
        }
        // Registered extensions run here, after the page is filled, and see the model and the
        // cached saved order.
        this.pluginProxy.callAfter(p -> callAfterModifyOrder(p));
    }


    private void setSettleOrg(DynamicObject saleOrgDynObj) {
        Object settleorgId = null;
        // The settle org is the company of the sale org. With no sale org, or no company found,
        // the field is cleared.
        if (saleOrgDynObj != null) {
            //根据销售组织查找结算组织
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), Boolean.FALSE,
                    Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        setValue("settleorgid", settleorgId);
    }

    /**
     * 根据供应商获取要货日期
     */
    private Date getRequestDate() {
        // The request date is today shifted through DateUtil.getNextDate by the supplier
        // authorisation's leadtime; without a supplier it is today.
        DynamicObject channelAuthDynObj = (DynamicObject) getModel().getValue("supplierid");
        if (channelAuthDynObj != null) {
            int leadTime = channelAuthDynObj.getInt("leadtime");
            return DateUtil.getNextDate(DateUtil.getNowDate(), leadTime);
        }
        return DateUtil.getNowDate();
    }

    /**
     * 初始化单据数据
     */
    private void initBaseData() {
        // New-order defaults in a fixed order: bill number, order date, settle org from sale org,
        // currency from order channel, then address, price and balance channels, pay type and
        // vehicle, then request date, a batch price fetch for every row, and receipt rows.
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

        DynamicObject orderChannel = (DynamicObject) model.getValue("orderchannelid");
        if (orderChannel != null) {
            // 设置收货地址
            DynamicObject receiveChannel = orderChannel.getDynamicObject("orderchannel");// 收货渠道
            if (receiveChannel != null) {
                // Uses the default delivery address of the channel named in the order channel's
                // orderchannel property.
                DynamicObject receiveAddress = ChannelHelper
                        .getDefaultDeliveryAddressByChannelId(receiveChannel.getLong("id"));
                if (receiveAddress != null) {
                    this.setValue("receiveaddressid", receiveAddress.getLong("id"));
                }
            }
            // 设置定价渠道
            Long prePriceChannelId = DynamicObjectUtils.getPkValue(orderChannel, "pricechannel");// 制定定价渠道
            // Example: an order channel whose pricechannel is 0 or missing prices as itself;
            // otherwise the named price channel is used.
            this.setValue("pricechannelid",
                    prePriceChannelId != null && !prePriceChannelId.equals(0L) ? prePriceChannelId
                            : orderChannel.getPkValue());
            // 设置结算渠道
            this.setValue("balancechannelid", DynamicObjectUtils.getPkValue(orderChannel, "balancechannel"));

            // 设置付款类型
            String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();// 款到发货
            // Precedence: a supplier marked onlycash forces ONLY_CASH; otherwise a non-empty pay
            // type on the channel wins; otherwise the CHARGE_SALES default stays.
            DynamicObject supplier = (DynamicObject) model.getValue("supplierid");//供应商
            if (supplier != null && supplier.getBoolean("onlycash")) {
                payType = PayTypeEnum.ONLY_CASH.getFlagStr();
            } else if (kd.occ.ocbase.common.util.StringUtils.isNotNull(orderChannel.getString("paytype"))) {
                payType = orderChannel.getString("paytype");
            }
            this.setValue("paytype", payType);

            // 设置车辆信息
            List<Long> vehicleIdList = this.queryVehicle(orderChannel.getLong("id")).get(orderChannel.getLong("id"));
            if(!CollectionUtils.isEmpty(vehicleIdList)) {
                this.setValue("vehicleid", vehicleIdList.get(0));
            }
        }

        this.getModel().setValue("requestdate", this.getRequestDate());// 根据供应商查找供应周期

        // 重新计价
        int entryRowCount = this.getModel().getEntryRowCount("itementry");
        Map<String, PriceFetchParam> priceFetchParamMap = new HashMap<>(entryRowCount);
        Map<Integer, String> indexPriceKeyMap = new HashMap<>(entryRowCount);
        Map<String, List<Integer>> priceKeyIndexMap = new HashMap<>(entryRowCount);
        Long saleOrgId = (Long) this.getF7PKValue("saleorgid");
        Long priceChannelId = (Long) this.getF7PKValue("pricechannelid");
        // The cast needs salechannelid_id to hold a value. A value of 0 means no sale channel and
        // makes rebateaccounttype A.
        long saleChannelId = (Long) this.getModel().getValue("salechannelid_id");
        Long currencyId = (Long) this.getF7PKValue("settlecurrencyid");
        String supplyRelation = (String) this.getValue("supplyrelation");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");

        getModel().setValue("rebateaccounttype", saleChannelId != 0L ? "B" : "A");

        if (itemList != null && !itemList.isEmpty()) {
            boolean isMerGetPrice  = SysParamsUtil.isMerGetPrice();
            for (DynamicObject rowItem : itemList) {
                int rowIndex = itemList.indexOf(rowItem);
                this.setItemEntityFieldInfo(rowIndex);
                // 采购模式设置
                setValue("orderlinetypeid", getOrderlinetypeId(), rowIndex);
                // Combination sub-rows get their fields and line type but no price parameter; they
                // are priced through their parent.
                if(rowItem.getLong("combineparentid") != 0)
                    continue;
                long itemId = (Long) this.getF7PKValue("itemid", rowIndex);
                Long auxpty = (Long) this.getF7PKValue("auxptyid", rowIndex);
                long unitId = (Long) this.getF7PKValue("unit", rowIndex);
                BigDecimal qty = (BigDecimal) this.getValue("qty", rowIndex);
                // A zero quantity is priced as 1.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    qty = BigDecimal.ONE;
                }

                PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxpty != null ? auxpty : 0L, unitId, currencyId, qty);
                priceFetchParam.setCombItem(getModel().getValue("combinationid", rowIndex) != null);
                priceFetchParam.setOwnerId(saleChannelId);
                priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                // Merged mode: rows sharing every key part except quantity share one parameter
                // whose quantity is their sum, and every row of the group is remapped to the key
                // read after the sum. Example: rows 0 and 2 for the same item with qty 2 and 3
                // share one parameter with qty 5, and both rows look up its latest key.
                if(isMerGetPrice) {
                    if(priceFetchParamMap.containsKey(priceFetchParam.getParamUniKeyIgnoreQty())){
                        priceFetchParam = priceFetchParamMap.get(priceFetchParam.getParamUniKeyIgnoreQty());
                        priceFetchParam.setQty(priceFetchParam.getQty().add(qty));
                        List<Integer> indexList = priceKeyIndexMap.get(priceFetchParam.getParamUniKeyIgnoreQty());
                        indexList.add(rowIndex);
                        priceKeyIndexMap.put(priceFetchParam.getParamUniKeyIgnoreQty(),indexList);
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
                    // Otherwise each distinct full key gets one parameter, and rows with identical
                    // keys share it.
                    priceFetchParamMap.put(priceFetchParam.getParamUniKey(),priceFetchParam);
                    indexPriceKeyMap.put(rowIndex,priceFetchParam.getParamUniKey());
                }
            }
        }

        // One batch call prices every collected parameter.
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(new ArrayList<PriceFetchParam>(priceFetchParamMap.values()));

        // Every row passes through fetchTaxPriceV2, which skips rows without an item or with a
        // parent; the algorithm and itemamt still run for all rows.
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            this.fetchTaxPriceV2(rowIndex, priceMap.get(indexPriceKeyMap.get(rowIndex)));
            this.getAlgorithm().calByChange("taxprice", rowIndex);
            this.setItemAmount(rowIndex);
        }
        // Receipt rows are added after pricing, because their bill amounts sum the item rows' tax
        // amounts.
        this.createRecEntityAndUseAmount();
        this.pluginProxy.callAfter(p -> callAfterInitBaseData(p));
    }

	/** 从购物车带入货品信息 */
	private void loadOrderFromCart() {
		// The supplier authorisation id from the page parameter supplies sale org, sale channel,
		// order channel and supply relation. A cart page gets a fresh global uuid from getNewUuid.
		Object supplyRelationId = this.getParameter("supplyrelationid");
		this.setValue("supplierid", supplyRelationId);

		//供应权限数据
		DynamicObject supplyRelationAuth = (DynamicObject) this.getValue("supplierid");
		this.setValue("saleorgid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "saleorg"));
		this.setValue("salechannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "salechannel"));
		this.setValue("orderchannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "orderchannel"));
		//供应关系
		this.setValue("supplyrelation", DynamicObjectUtils.getString(supplyRelationAuth, "supplyrelation"));
		this.setValue("uuid", getNewUuid());

		List<Long> cartIdList = getCartIdList();
		//获取购物车商品信息
		QFilter filter = new QFilter("id", "in", cartIdList);
		DynamicObjectCollection cartInfos = SaleOrderHelper.getCartData(filter);

		// With no cart rows the header stays filled and no item rows are added.
		if (null == cartInfos || cartInfos.isEmpty()) {
			return;
		}

		List<Long> itemIds = cartInfos.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
		//查询组合商品信息
		DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
		int size = combineItemDynColl.size();
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
		if (!CommonUtils.isNull(combineItemDynColl)) {
			//按主商品进行分组
			combineItemDynMap = combineItemDynColl.stream().collect(java.util.stream.Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		// One global id is reserved per cart row, in a single call, so that two rows of one
		// combination each get their own. It is skipped when there are no combinations.
		long[] genLongIds = new long[0];
		if (combineItemDynMap.size() > 0) {
			genLongIds = DB.genGlobalLongIds(cartInfos.size());
		}
		int i = 0;
		//遍历购物车商品带入到商品分录里
		for (DynamicObject cart : cartInfos) {
			int rowIndex = getModel().createNewEntryRow("itementry");
			long itemId = cart.getLong("item");
			this.setValue("itemid", itemId, rowIndex);
			this.setValue("auxptyid", cart.getLong("auxpty"), rowIndex);
			this.setValue("qty", cart.getBigDecimal("qty"), rowIndex);
			this.setValue("auxqty", cart.getBigDecimal("auxqty"), rowIndex);
			this.setValue("auxunit", cart.getLong("auxunit"), rowIndex);

			this.setValue("cartid", cart.getLong("id"), rowIndex);
			//自己组装组合商品
			if (combineItemDynMap.containsKey(itemId)) {
				// i advances only on combination rows. The reserved id goes to both entryid and
				// the row id, and each component row points to it through combineparentid with qty
				// = cart qty × component qty. Example: cart qty 2 and component qty 3 give a
				// component row of 6.
				long genLongId = genLongIds[i++];
				this.setValue("entryid", genLongId, rowIndex);
				getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
				List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
				if(combineItemDynList==null){
					continue;
				}
				this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
				for(DynamicObject combineItem: combineItemDynList) {
					int combineIndex = getModel().createNewEntryRow("itementry");
					this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
					this.setValue("itemid", combineItem.getLong("item"), combineIndex);
					this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
					this.setValue("qty", cart.getBigDecimal("qty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
					this.setValue("combineparentid", genLongId, combineIndex);
					this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
					this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
					this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
				}
			}
			// itemamt is written for the cart row itself, not for its component rows.
			setItemAmount(rowIndex);
		}
	}

	/** 从已有订单带入货品信息 */
	private void loadOrderFromList() {
		long orderId = (Long) this.getParameter("orderId");
		// The source order is loaded into a local variable, so the order field stays unset for the
		// new order.
		DynamicObject order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder",
				new Object[]{orderId});
		this.setValue("saleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "saleorgid"));
		this.setValue("salechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "salechannelid"));
		this.setValue("orderchannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "orderchannelid"));
		//交易关系
		this.setValue("supplierid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "supplierid"));
		//供应关系
		this.setValue("supplyrelation", order.getString("supplyrelation"));
		// From the list the copied order's uuid is kept when found; beforeDoOperation later
		// compares it with today's submissions.
		this.setValue("uuid", getNewUuid());

		//获取原单据数据
		List<DynamicObject> itemEntry = order.getDynamicObjectCollection("itementry");
		//查询可销商品列表
		List<Object> marketItemId = getMarketItemIds();
		if (!itemEntry.isEmpty()) {
			// Combination sub-rows and gifts are removed from the loaded copy; combinations are
			// rebuilt below from their current definitions.
			itemEntry.removeIf(r -> {
				return (r.getLong("combineparentid") != 0) || (r.getBoolean("ispresent"));
			});
			//过滤不在可销范围内的商品提示
			StringBuilder resultMsg = new StringBuilder();
			for (DynamicObject item : itemEntry) {
				if (!marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"))) {
					resultMsg.append(item.getString("itemid.name")).append(",");
				}
			}
			// Items no longer sellable are named in one tip and removed. Example: two such items A
			// and B give a tip listing A,B once the trailing comma is cut.
			if (resultMsg.length() > 0) {
				this.getView().showTipNotification(String.format("商品：%s不在可销范围，不能再次购买。", resultMsg.substring(0, resultMsg.length() - 1)));
				itemEntry.removeIf(r -> {
					return !marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid"));
				});
			}

			List<Long> itemIds = itemEntry.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")).collect(Collectors.toList());
			//查询组合商品信息
			DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
			int size = combineItemDynColl.size();
			Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
			if (!CommonUtils.isNull(combineItemDynColl)) {
				//按主商品进行分组
				combineItemDynMap = combineItemDynColl.stream().collect(java.util.stream.Collectors.groupingBy(obj -> obj.getLong("combitemid")));
			}
			long[] genLongIds = new long[0];
			if (combineItemDynMap.size() > 0) {
				// Ids are reserved for all remaining rows only when some combination exists, and
				// are handed out one per combination row in order.
				genLongIds = DB.genGlobalLongIds(itemEntry.size());
			}
			int i = 0;
			if (!itemEntry.isEmpty()) {
				//遍历原单商品带入到商品分录里
				for (DynamicObject item : itemEntry) {
					int rowIndex = getModel().createNewEntryRow("itementry");
					long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item,"itemid");
					this.setValue("itemid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"), rowIndex);
					this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
					this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
					this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
					this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);

					//自己组装组合商品
					if (combineItemDynMap.containsKey(itemId)) {
						long genLongId = genLongIds[i++];
						// Only the row id is set here, not entryid. Components get qty = approved
						// qty × component qty.
						getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
						List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
						if(combineItemDynList==null){
							continue;
						}
						this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
						for(DynamicObject combineItem: combineItemDynList) {
							int combineIndex = getModel().createNewEntryRow("itementry");
							this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
							this.setValue("itemid", combineItem.getLong("item"), combineIndex);
							this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
							this.setValue("qty", item.getBigDecimal("approveqty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
							this.setValue("combineparentid", genLongId, combineIndex);
							this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
							this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
							this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
						}
					}
				}
			}
		}
	}
	private List<Long> getCartIdList() {
		// Example: cartids 11,12 gives [11, 12]. An empty piece, as in 11,,12, makes
		// Long.parseLong throw.
		String[] cartIds = this.getParameter("cartids").toString().split(",");
		List<Long> cIdList = new ArrayList<>(cartIds.length);
		Arrays.asList(cartIds).stream().forEach(c -> {
			cIdList.add(Long.parseLong(c));
		});
		return cIdList;
	}

	private String getObjectPK(String key) {
		// Example: exchangeratetable gives exchangeratetable_id.
		return String.join("_", key, "id");
	}

	/**
	 * 销售组织所属结算组织
	 */
	public long getSettleOrg(long saleOrgId) {
		// Returns 0 when the sale org is 0 or has no company.
		long settleorgid = 0;
		if (saleOrgId != 0) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, false, true);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgid = Long.parseLong(map.get("id").toString());
			}
		}
		return settleorgid;
	}

	/**
	 * 根据结算组织，获取结算组织本位币，汇率，汇率表
	 */
	private void setExRateTable(long settleOrgId,DynamicObject data) {
		Date now = new Date();
		// The rate date is now, and defaults of table 0, rate 1 and base currency 0 are set first,
		// so an org without an accounting system or with table 0 keeps them.
		data.set("exratedate", now);
		setDefaultExRate(data);
		if (settleOrgId != 0) {
			DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter[]{new QFilter("baseacctorg", "=", settleOrgId)});
			if (!CommonUtils.isNull(accountingsys)) {
				// Only the first accounting system row of the settle org is used.
				long exratetableId = accountingsys.get(0).getLong("exratetable");
				if (exratetableId > 0) {
					data.set(getObjectPK("exchangeratetable"), exratetableId);
					long basecurrencyId = accountingsys.get(0).getLong("basecurrrency");
					data.set(getObjectPK("basecurrencyid"), basecurrencyId);

					DynamicObject settleCurrency = data.getDynamicObject("settlecurrencyid");
					//获取汇率
					BigDecimal exchangeRate = BigDecimal.ONE;
					if (settleCurrency != null) {
						exchangeRate = getExchangeRate(settleCurrency.getLong("id"), basecurrencyId, exratetableId, now);
					}
					data.set("exchangerate", exchangeRate);
				}
			}
		}
	}

	private void setDefaultExRate(DynamicObject data) {
		data.set(getObjectPK("exchangeratetable"), 0L);
		data.set("exchangerate", 1);
		data.set(getObjectPK("basecurrencyid"), 0L);
	}

	private BigDecimal getExchangeRate(long srcCurId,long targetCurId,long exRateTableId,Date date) {
		// Same source and target currency give 1 without a lookup. A missing, zero or negative
		// rate from the table also falls back to 1.
		BigDecimal exchangeRate = BigDecimal.ZERO;
		//获取汇率
		if (srcCurId == targetCurId) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
			if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
				exchangeRate = BigDecimal.ONE;
			}
		}
		return exchangeRate;

	}

	/**
	 * 组装订单查看信息
	 */
	private void viewOrder() {
		long orderId = (Long) this.getParameter("orderId");
		// The saved order is shown as it is: no change handler runs while the page is filled.
		this.triggerChangeEvent = false;
		// Setting id before getOrder makes it load and cache this order.
		this.getModel().setValue("id", Long.valueOf(orderId));
		DynamicObject order = this.getOrder();
		IDataModel model = this.getModel();
		model.setValue("billno", order.get("billno"));
		// Unknown codes become an empty label and a null code the text null.
		String billStatus = getBillStatus4View(order.get("billstatus"));
		String signStatus = getSignStatus4View(order.get("signstatus"));
		MobileControlUtils.LabelSetValue((Label) this.getControl("signstatus"), signStatus);
		MobileControlUtils.LabelSetValue((Label) this.getControl("billstatus"), billStatus);
		model.setValue("orderdate", order.get("orderdate"));
		model.setValue("supplierid", order.get("supplierid"));
		model.setValue("orderchannelid", order.get("orderchannelid"));
		model.setValue("balancechannelid", order.get("balancechannelid"));
		model.setValue("pricechannelid", order.get("pricechannelid"));
		model.setValue("settlecurrencyid", order.get("settlecurrencyid"));
		model.setValue("billtypeid", order.get("billtypeid"));
		//结算汇率
		model.setValue("exchangerate", order.get("exchangerate"));
		// 订单折扣
		model.setValue("sumdiscountamount", order.get("sumdiscountamount"));
		// 订单应收金额
		model.setValue("orderamount", order.get("sumreceivableamount"));
		model.setValue("payamount", order.get("sumunrecamount"));
		// 可用余额抵扣
		DynamicObjectCollection recEntryEntity = order.getDynamicObjectCollection("recentryentity");
		BigDecimal incdeduction = BigDecimal.ZERO;
		if (recEntryEntity != null && recEntryEntity.size() > 0) {
			for (DynamicObject entry : recEntryEntity) {
				DynamicObject receiptOffsetDynObj = entry.getDynamicObject("receiptoffsetid");
				DynamicObject accountTypeDynObj = entry.getDynamicObject("accounttypeid");
				// Only receipt rows matching both fixed ids add to incdeduction. Example: two
				// matching rows using 30 and 20 give 50 and show the panel; a total of 0 hides it.
				if(receiptOffsetDynObj!=null && accountTypeDynObj!=null && receiptOffsetDynObj.getLong("id")==receiptOffsetId && accountTypeDynObj.getLong("id")==accountTypeId) {
					incdeduction = incdeduction.add(entry.getBigDecimal("usedamount"));
				}
			}
		}
		if (incdeduction.compareTo(BigDecimal.ZERO) > 0) {
			model.setValue("incdeduction", incdeduction);
			setVisible(new String[]{"flexpanelapinc"});
		}else{
			setDisVisible(new String[]{"flexpanelapinc"});
		}
		model.setValue("auditor", order.get("auditor"));
		model.setValue("auditdate", order.get("auditdate"));
		// 摘要
		model.setValue("orderremark", order.get("orderremark"));
		model.setValue("vehicleid", order.get("vehicleid"));
		this.setValue("invoicetype", order.get("invoicetype"));
		this.setValue("invoeicetakerid", order.get("invoeicetakerid"));
		this.setValue("invoicephone", order.get("invoicephone"));
		this.setValue("invoiceaddress", order.get("invoiceaddress"));
		DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
		// 明细赋值
		if ((itemEntry != null) && !itemEntry.isEmpty()) {
			int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
			// Here entrycount is every saved row, combination parents included, while
			// calcOrderData counts parents out.
			model.setValue("entrycount", itemEntry.size());
			for (int i = 0; i < itemEntry.size(); i++) {
				DynamicObject item = itemEntry.get(i);
				int rowIndex = rowIndexes[i];
				this.setValue("itemid", item.get("itemid"), rowIndex);
				this.setValue("materialid", item.get("materialid"), rowIndex);
				this.setValue("auxptyid", item.get("auxptyid"), rowIndex);
				this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
				this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
				this.setValue("unit", item.get("unit"), rowIndex);
				this.setValue("auxunit", item.get("assistunitid"), rowIndex);
				this.setValue("price", item.getBigDecimal("price"), rowIndex);
				this.setValue("combinationid", item.get("combinationid"), rowIndex);
				this.setValue("combineparentid", item.get("combineparentid"), rowIndex);
				this.setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex);
				this.setValue("taxamount", item.get("taxamount"), rowIndex);
				DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
				if (itemDynObj != null) {
					this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
				}
			}
		}
		Map<String, BigDecimal> totalMap = this.calcTotalQty();
		BigDecimal totalQty = totalMap.get("qty");
		BigDecimal totalAuxQty = totalMap.get("auxqty");
		// Trailing zeros are stripped for display. Example: 5.000 shows as 5 and 12.50 as 12.5.
		model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {
			model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
		}
		// Change handling is turned back on only after every field is filled.
		this.triggerChangeEvent = true;
	}

	/**
	 * 单据状态返回中文数据 BillStatus:订单状态 A-暂存 B-已提交 C-已审核 D-部分发货 E-已发货 F-已完成 P-预提交
	 */
	private String getBillStatus4View(Object v) {
		String billStatus = "";
		if (v == null) {
			return "null";
		}
		switch (v.toString()) {
			case "A":
				billStatus = "暂存";
				break;
			case "B":
				billStatus = "已提交";
				break;
				case "C":
					billStatus = "已审核";
					break;
				case "D":
					billStatus = "部分发货";
					break;
				case "E":
					billStatus = "已发货";
					break;
				case "F":
					billStatus = "已完成";
					break;
				case "P":
					billStatus = "预提交";
					break;
			default:
				break;
		}
		return billStatus;
	}

	/**
	 * 签收状态 SignStatus:签收状态 A-未发货 B-待签收 C-部分签收 D-签收完成
	 */
	private String getSignStatus4View(Object v) {
		String signStatus = "";
		if (v == null) {
			return "null";
		}
		switch (v.toString()) {
			case "A":
				signStatus = "未发货";
				break;
			case "B":
				signStatus = "待签收";
				break;
			case "C":
				signStatus = "部分签收";
				break;
			case "D":
				signStatus = "签收完成";
				break;
			default:
				break;
		}
		return signStatus;
	}

    /**
     * 设置商品分录字段信息
     *
     * @param rowIndex
     */
    private void setItemEntityFieldInfo(int rowIndex) {
        // Everything is derived from the row's item: material, order unit, auxiliary unit,
        // thumbnail, unit name and tax rate. A cleared item writes 0 to material and unit.
        DynamicObject itemDynObj = getEntryF7Value("itementry",
                "itemid", rowIndex);

        long materialId = 0;
        long unitId = 0;
        long auxUnitId = 0;
        if (itemDynObj != null) {
            materialId = itemDynObj.getDynamicObject("material") != null
                    ?
                    itemDynObj.getDynamicObject("material").getLong("id")
                    : 0L;
            unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj
                    .getDynamicObject("orderunit").getLong("id") : 0L;
            auxUnitId = itemDynObj.getDynamicObject("assistunit") != null ? itemDynObj
                    .getDynamicObject("assistunit").getLong("id") : 0L;

            setValue("thumbnail", itemDynObj.get("thumbnail"),
                    rowIndex, false);
        }

        setValue("materialid", materialId, rowIndex, true);
        // The item's orderunit is used, not its base unit.
        setValue("unit", unitId, rowIndex, false);

        // 设置单位名称
        Object objUnit = getValue("unit", rowIndex);
        if (objUnit != null) {
            DynamicObject unit = (DynamicObject) objUnit;
            setValue("unitname", DynamicObjectUtils.getString(unit, "name"), rowIndex, false);
        }

        // The auxiliary unit is written only under the aux-unit order parameter.
        if (SysParamsUtil.getIsAuxUnitOrder()) {
            setValue("auxunit", auxUnitId, rowIndex, false);
        }
        setTaxrateTable(rowIndex, materialId);

        // 是否启用辅助属性选择
        DynamicObject material = (DynamicObject) getValue("materialid", rowIndex);
        if (material != null) {
            String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
            boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material, "isuseauxpty");
            boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder))
                    || (!StringUtils.equals(multiUnitOrder, orgOrder));
            // isuseauxpty is only ever set to true here; this method never clears it.
            if (isOpenSelectAuxpty) {
                setValue("isuseauxpty", true, rowIndex);
            }
        }

        // Leaves change handling on for whatever the caller does next.
        this.triggerChangeEvent = true;

    }

    /**
     * 清空商品分录字段信息
     *
     * @param rowIndex
     */
    private void clearItemData(int rowIndex) {
        // Quantities, auxiliary fields and line type are kept; only material, unit, tax, price and
        // amount fields are cleared.
        setValue("materialid", null, rowIndex, true);
        setValue("unit", null, rowIndex, false);
        setValue("thumbnail", null, rowIndex, false);
        setValue("taxrateid", null, rowIndex, false);
        setValue("taxrate", BigDecimal.ZERO, rowIndex, false);
        setValue("taxprice", BigDecimal.ZERO, rowIndex, false);
        setValue("pricediscount", BigDecimal.ZERO, rowIndex, false);
        setValue("discountamount", BigDecimal.ZERO, rowIndex, false);
        setValue("unitdiscount", BigDecimal.ZERO, rowIndex, false);
        setValue("taxamount", BigDecimal.ZERO, rowIndex, false);
        setValue("tax", BigDecimal.ZERO, rowIndex, false);
        setValue("amount", BigDecimal.ZERO, rowIndex, false);
        setValue("actualtaxprice", BigDecimal.ZERO, rowIndex, false);
        setValue("actualprice", BigDecimal.ZERO, rowIndex, false);
        setValue("price", BigDecimal.ZERO, rowIndex, false);
    }

    /**
     * 通过商品获取并设置商品的税率
     *
     * @param rowIndex
     * @param materialId
     */
    private void setTaxrateTable(int rowIndex, long materialId) {
        // Loads the full bd_material record. Without a tax rate the row's tax fields keep their
        // values.
        if (materialId == 0) {
            return;
        }
        // 数据库获取商品对象
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
        if (material != null) {
            // 获取商品的税率
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            if (taxrate != null) {
                setValue("taxrateid", taxrate, rowIndex);
                setValue("taxrate", taxrate.get("taxrate"), rowIndex);
            }
        }
    }

    /**
     * 商品数量合计
     *
     * @return
     */
    private Map<String, BigDecimal> calcTotalQty() {
        IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");

        // Combination parents are left out so a set is not counted twice. Example: a parent of 2
        // with components of 2 and 4, plus a plain row of 1, totals 7.
        List<DynamicObject> itemEntryList = itemList.stream().filter(r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id") != 0 && r.getLong("combineparentid") != 0)).collect(Collectors.toList());
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAuxQty = BigDecimal.ZERO;
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            for (DynamicObject item : itemEntryList) {
                totalQty = totalQty.add(item.getBigDecimal("qty"));
                // auxqty is added only when the row type has that property.
                if (item.getDynamicObjectType().getProperties().containsKey("auxqty"))
                    totalAuxQty = totalAuxQty.add(item.getBigDecimal("auxqty"));
            }
        }
        Map<String, BigDecimal> totalMap = new HashMap<>(0);
        totalMap.put("qty", totalQty);
        totalMap.put("auxqty", totalAuxQty);
        return totalMap;
    }

    /**
     * 计算订单数据
     */
    private void calcOrderData() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");

        // Same filter as calcTotalQty. With no rows left, count and totals are set to 0.
        List<DynamicObject> itemEntryList = itemList.stream()
                .filter(r -> r.getLong("combinationid_id") == 0 ||
                        (r.getLong("combinationid_id") != 0 && r.getLong("combineparentid") != 0))
                .collect(Collectors.toList());

        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            // 商品分录条数计算
            model.setValue("entrycount", itemEntryList.size());

            Map<String, BigDecimal> totalMap = calcTotalQty();
            BigDecimal totalQty = totalMap.get("qty");
            BigDecimal totalAuxQty = totalMap.get("auxqty");
            model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());

            //订单合计辅助数量
            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty"))
                model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
        } else {
            model.setValue("entrycount", 0);
            model.setValue("totalqty", 0);
            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty"))
                model.setValue("totalauxqty", 0);
        }


    }

    /**
     * 构建保存及提交的订单数据
     *
     * @return
     */
    private synchronized DynamicObject buildSaleOrder() {
        // 校验数据
        if (!validator()) {
            // validator throws on each failed check instead of returning false, so a failed check
            // leaves through the exception.
            return null;
        }

        // 获取订单
        getOrder();

        // 编辑订单，订单非暂存状态，则不允许提交
        if (this.order != null && !Status.SAVED.toString().equals(this.order.getString("billstatus"))) {
            // An edited order must still be in saved state; any other status stops the build.
            throw new KDBizException("只有暂存状态才允许提交");
        }

        // Build order: existing order loaded or a new ocbsoc_saleorder created, then header, the
        // mobile algorithm bound to it, receipt rows, receipt totals, item rows and promotion
        // rows.
        if (this.order == null) {
            // 新增订单
            this.order = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder");
        }

        // 构建表头数据
        buildHeaderData(this.order);

        // 调价计算
        getAlgorithmForMobile();

        // 构建收款计划分录数据
        buildRecEntryData(this.order);
        //更新收款状态
        BigDecimal sumReceivableAmount = getNullToZero(getModel().getValue("sumreceivableamount"));
        BigDecimal sumRecAmount = getNullToZero(getModel().getValue("sumrecamount"));
        this.order.set("sumrecamount", sumRecAmount);
        // Example: receivable 1000 and received 300 leave 700 unreceived; null totals count as 0.
        this.order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
        this.order.set("uuid", getValue("uuid"));
        // 构建商品分录数据
        buildItemEntryData(this.order);

        // 构建营销分录数据
        buildPromotionEntryData(this.order);

        return order;
    }

    /**
     * 单据锁计算下次提交时间
     *
     * @return
     */
    private long getSubmitTime() {
        // Returns seconds to wait, 0 meaning submit now. Example: the first call stores now + 5000
        // ms and returns 0; a call 2300 ms later returns (5000 - 2300) / 1000 = 2; one at 4600 ms
        // computes 0, which is raised to 1.
        DLock dLock = null;
        try {
            dLock = createDLock();
            // If the page lock is not obtained within the wait, or anything throws, the user is
            // told to wait 5 seconds; the finally block calls unlock.
            if (!dLock.tryLock(DLOCK_TIME)) {
                return 5;
            }
            String submitTime = getPageCache().get("nextsubmittime");
            long currentTime = KDDateUtils.now().getTime();
            // 当前时间大于页面缓存中的下次提交时间
            if (submitTime == null || currentTime >= Long.parseLong(submitTime)) {
                // 更新页面缓存中的下次提交时间，并返回可以提交的时间
                getPageCache().put("nextsubmittime", Long.toString((currentTime + 5000L)));
                return 0;
            }
            // 当前时间小于页面缓存中的时间，则计算需要等待的时间
            long waitSeconds = (Long.parseLong(submitTime) - currentTime) / 1000L;
            return waitSeconds == 0 ? 1L : waitSeconds;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 5;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * 提交订单（订单提交重复控制）
     */
    private void submitByLock() {
        long waitSeconds = getSubmitTime();
        // A non-zero wait stops here with the seconds in the message.
        if (waitSeconds > 0) {
            getView().showErrorNotification(MessageFormat.format("订单正在提交中，请{0}秒后再提交", waitSeconds));
            return;
        }
        //暂存
        saveOrder(true);
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        // The order is saved first so promotion matching works on stored data. Matching runs only
        // when the sale org enables both promotion and automatic promotion.
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);

        // 检查订单营销
        boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
        if (isOpenAutoPromotion && isOpenPromotion) {
            boolean isShowWindow = matchPromotion(false);
            // An open gift dialog ends this call; the PRESENT_SELECT_SUBMIT close callback saves
            // and submits after the choice.
            if (isShowWindow) {
                return;
            }
        }

        // nextsubmittime is reset after submit returns, so the next attempt is not made to wait.
        submit();

        // 下次提交时间置为0，即立即提交
        getPageCache().put("nextsubmittime", "0");
    }

    /**
     * 暂存订单
     */
    private void saveOrder(boolean ignoreAutoPromotion) {
        // Checks the mobile data mutex and builds the order; when building yields null nothing is
        // saved.
        MobDataMutexHelper.checkMobDataMutex(getView(), true);
        order = buildSaleOrder();
        if (order == null) {
            return;
        }

        // 编辑订单时，订单商品子分录信息删除
        if (isEdit()) {
            // Edited orders lose their item sub-entries before saving, since buildItemEntryData
            // reused those saved rows.
            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
            if (itemEntry != null) {
                for (DynamicObject item : itemEntry) {
                    item.getDynamicObjectCollection("subentryentity").clear();
                }
            }
        }

        // Extensions see the built order just before it is saved.
        pluginProxy.callAfter(p -> callBeforeSaveOrder(p));

        // 暂存订单
        OperateOption saveOption = CommonUtils.getMutexOperateOption();
        saveOption.setVariableValue("isStrict", String.valueOf(false));

        // 订单id
        long orderId = order.getLong("id");
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // 如果是新增，并且新增时，父页面不是订单列表页面，则强制uuid
        if (isAddNew() && orderId == 0 && !OCDMA_SALEORDER_LIST.equals(parentFormId)) {
            saveOption.setVariableValue("forceuuid", "1");
        }
        // 忽略自动营销匹配
        if (ignoreAutoPromotion) {
            saveOption.setVariableValue("ignoreautopromotion", "1");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "ocbsoc_saleorder", new DynamicObject[]{order}, saveOption);
        if (!result.isSuccess()) {
            showMessage(result, false);
            return;
        }
        // The first success pk becomes the page id, the order is reloaded from the service and the
        // mutex taken for it, and saved entry ids are copied to page rows by index, which expects
        // the saved rows in page order.
        orderId = Long.parseLong(result.getSuccessPkIds().get(0).toString());
        getModel().setValue("id", orderId);
        order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        String billNo = order.getString("billno");
        super.createDataMutex("ocbsoc_saleorder", billNo, orderId + "", false);
        DynamicObjectCollection orderItemEntryEntity = order.getDynamicObjectCollection("itementry");
        if (orderItemEntryEntity != null && !orderItemEntryEntity.isEmpty()) {
            for (int i = 0; i < orderItemEntryEntity.size(); i++) {
                DynamicObject itemEntry = orderItemEntryEntity.get(i);
                long itemEntryId = itemEntry.getLong("id");
                setValue("itementry.id", itemEntryId, i);
                setValue("entryid", itemEntryId, i);
            }

        }
    }

    /**
     * 提交订单
     */
    private void submit() {
        Object cartIds = getParameter("cartids");
        long id = (long) getModel().getValue("id");
        // 默认从查看跳转
        String fromPage = kd.occ.ocbase.common.util.StringUtils.isNotNull(cartIds) ? OCDMA_CART : OCDMA_SALEORDER_LIST;
        boolean isSuccess = false;
        try {
            OperationResult result = null;
            // The presubmit flag cached in afterCreateNewData selects presubmit; otherwise submit
            // runs with the mobile-submit, reset-subentry and non-strict options.
            if (getView().getPageCache().get("enablepresubmit") != null) {
                OperateOption submitOption = CommonUtils.getMutexOperateOption();
                result = OperationServiceHelper.executeOperate("presubmit",
                        "ocbsoc_saleorder", new Long[]{id}, submitOption);
            } else {
                OperateOption submitOption = CommonUtils.getMutexOperateOption();
                submitOption.setVariableValue("isfrommobilesubmit", "1");
                submitOption.setVariableValue("resetsubentry", String.valueOf(true));
                submitOption.setVariableValue("isStrict", String.valueOf(false));
                result = OperationServiceHelper.executeOperate("submit",
                        "ocbsoc_saleorder", new Long[]{id}, submitOption);
            }
            if (result.isSuccess()) {
                if (fromPage.equals(OCDMA_CART)) {
                    // Cart rows are removed after a successful submit. deleteCartAfterSave throws
                    // if fewer rows were removed; the catch below shows the message, and because
                    // isSuccess is still false a new order is then deleted.
                    deleteCartAfterSave(order);
                    // 更新购物车徽标数量
                    setCartBadgeInfo();
                }

                setValue("id", id);
                // 设置页面操作状态为修改
                getPageCache().put("operationStatus", OperationStatus.EDIT.toString());
                toOrderList(getView());
                isSuccess = true;
            } else {
                showMessage(result, true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            // A failed submit of a new order deletes the saved order, clears the id and removes
            // the uniqueness record for its uuid; edited orders stay saved.
            if (!isSuccess) {
                // 如果订单提交失败，并且是新增订单，则订单删除
                if (!isEdit()) {
                    OperationServiceHelper.executeOperate("delete",
                            "ocbsoc_saleorder", new Long[]{id}, CommonUtils.getOperateOption());
                    setValue("id", 0L);
                    //在点击提交后 如果查询还存在数据 删除数据
                    DeleteServiceHelper.delete("ocbsoc_saleorderunique", new QFilter[]{new QFilter("uuid", "=", (String) getModel().getValue("uuid"))});
                }
            }
        }
    }

    /**
     * 返回提交结果
     *
     * @param result
     * @param isSubmit 是否提交
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        // Operation errors come first and are joined with commas. Otherwise validation messages by
        // level: fatal first, then errors, then warnings, only on submit, as an OK/Cancel confirm;
        // with none of these, the result's own message.
        if (result.isSuccess())
            return;
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<String>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }
        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        List<String> fatalErrorMessageList = new ArrayList<String>(1);
        List<String> errorMessageList = new ArrayList<String>(1);
        List<String> warningMessageList = new ArrayList<String>(1);
        for (ValidateResult validation : validResultList) {
            List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
            // Levels other than these three are not collected.
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                ErrorLevel errorLevel = errorInfo.getLevel();
                switch (errorLevel) {
                    case FatalError:
                        fatalErrorMessageList.add(errorInfo.getMessage());
                        continue;
                    case Error:
                        errorMessageList.add(errorInfo.getMessage());
                        continue;
                    case Warning:
                        warningMessageList.add(errorInfo.getMessage());
                        continue;
                }
            }
        }
        if (!fatalErrorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty() && isSubmit) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
            String message = MessageFormat.format("{0} - {1}", result.getMessage(), String.join(",", warningMessageList));
            getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
        } else if (kd.occ.ocbase.common.util.StringUtils.isNotNull(result.getMessage())) {
            getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * 确认框回调函数
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        String callBackId = e.getCallBackId();
        boolean isYes = e.getResult().equals(MessageBoxResult.Yes);
        switch (callBackId) {
            case "submitConfirmCallBack":
                // 忽略警告后重新提交订单
                if (isYes) {
                    // After warnings are accepted, the order is rebuilt from the page and
                    // submitted again with ignorewarn; an empty message means success.
                    DynamicObject newOrder = buildSaleOrder();
                    if (newOrder == null) {
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ignorewarn", String.valueOf(true));
                    String operationMsg = OperationUtil.invokeOperationToStr(new DynamicObject[]{newOrder}, "submit",
                            operateOption);
                    if (kd.occ.ocbase.common.util.StringUtils.isEmpty(operationMsg)) {
                        toOrderList(getView());
                        break;
                    }
                    getView().showErrorNotification(operationMsg);
                }
                break;
            case "matchPromotion":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Undo the promotions, save without automatic promotion, then match again as a
                    // button call.
                    cancelMatchPromotion();
                    // 暂存订单
                    saveOrder(true);
                    matchPromotion(true);
                }
                break;
            case "close":
                // 关闭当前页面的回调函数，删除订单数据
                if (isYes) {
                    // Yes deletes the saved order and closes; No keeps it and goes to the order
                    // list.
                    long billId = (long) getModel().getValue("id");
                    OperationServiceHelper.executeOperate("delete",
                            "ocbsoc_saleorder", new Object[]{billId}, CommonUtils.getOperateOption());
                    getView().close();
                } else {
                    toOrderList(getView());
                }
                break;
            case "submit":
                // 提交订单回调函数，如果回调信息为“是”，则提交订单
                if (isYes) {
                    // 生成新的uuid后提交订单
                    getModel().setValue("uuid", Long.toString(DB.genGlobalLongId()));
                    submitByLock();
                }
                break;
            case "cancelmatchPromotion":
                // Yes undoes every applied promotion; with either answer the changed field is then
                // restored.
                if (isYes) {
                    cancelMatchPromotion();
                }
                // 自定义参数格式：字段_行号_旧值_新值
                String customVaule = e.getCustomVaule();
                if (kd.occ.ocbase.common.util.StringUtils.isNotEmpty(customVaule)) {
                    // Custom value format is field_row_old_new, and the text null means no value.
                    // Example: qty_2_5_8 writes 8 on row 2 after Yes and 5 after No; if undoing
                    // promotions left only two rows, row 2 becomes row 1.
                    String[] strs = customVaule.split("_");
                    String keyStr = strs[0];
                    String rowIndex = strs[1];
                    String oldValue = "null".equals(strs[2]) ? null : strs[2];
                    String newValue = "null".equals(strs[3]) ? null : strs[3];
                    String value = isYes ? newValue : oldValue;
                    // 获取变更字段对应的商品行信息 边界问题处理
                    DynamicObjectCollection itemEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
                    int editRowIndex = Integer.parseInt(rowIndex);
                    int size = itemEntryColl.size();
                    if (editRowIndex >= size) {
                        editRowIndex = size - 1;
                    }
                    setValue(keyStr, kd.occ.ocbase.common.util.StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
                }
                // Clears the flag set when the confirm was raised, then recounts; this case then
                // falls into default.
                setValue("autoedititementry", false);
                calcOrderData();
            default: {
                break;
            }
        }
    }

	/**
	 * 校验
	 * @return: boolean
	 */
	private boolean validator() {
		
		// Throws KDBizException at the first failed check, so true is returned only when all pass.
		// Row numbers in messages start at 1.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		
		DynamicObject receiveAddress = dataEntity.getDynamicObject("receiveaddressid");
		if(null == receiveAddress) {
			throw new KDBizException("请填写收货地址。");
		}
		
		//判断订货渠道、销售渠道是否已禁用
		Long orderChannelId = (Long)getModel().getValue(String.join("_", "orderchannelid", "id"));
		Long saleChannelId = (Long)getModel().getValue(String.join("_", "salechannelid", "id"));
		
		//经销商->直营组织 无销售渠道
        if(saleChannelId < 1L) {
            Long supplierId = (Long)getModel().getValue(String.join("_", "supplierid", "id"));
            DynamicObject channelAuthorize = BusinessDataServiceHelper.loadSingle(supplierId, "ocdbd_channel_authorize", 
                        String.join(",", "saleorg", 
                                    String.join(".", "saleorg", "name"),
                                    "salechannel",
                                    String.join(".", "salechannel", "name")
                                    ));
            if(channelAuthorize != null && channelAuthorize.get("salechannel") != null) {
                DynamicObject saleChannel =  channelAuthorize.getDynamicObject("salechannel");
                saleChannelId = saleChannel.getLong("id");
            }
        }
        
		// Both ids go into one "in" filter, so a disabled flag on either channel fails the check.
		// When both ids are equal, only one row comes back, so the rows are counted against the
		// distinct ids that are set.
		List<Long> channelIds = new ArrayList<>(2);
		channelIds.add(orderChannelId);
		channelIds.add(saleChannelId);
		
		DynamicObject[] channels = BusinessDataServiceHelper.load("ocdbd_channel", 
				String.join(",", "name", "enable", "id"), 
				new QFilter[] {
						new QFilter("id", "in", channelIds.toArray())
				});
		if(null == channels || channels.length < channelIds.stream().filter(id -> id != null && id != 0L).distinct().count()) {
			throw new KDBizException("订货渠道或销售渠道已不存在，请重新选择。");
		}
		for(DynamicObject channel : channels) {
			if(kd.occ.ocbase.common.util.StringUtils.isNotEmpty(
					channel.getString("enable"))
					&& EnableStatusEnum.DISABLE.getValue().equals(channel.getString("enable"))) {
				throw new KDBizException("订货渠道或销售渠道已禁用，请重新选择。");
			}
		}
		
		DynamicObjectCollection entries = getModel().getEntryEntity("itementry");
		if(null == entries || entries.isEmpty()) {
			throw new KDBizException("至少要有一条商品明细分录。");
		}
		
		int rowIndex = 0;
		for(DynamicObject entry : entries) {
			rowIndex += 1;
			Object qty = entry.get("qty");
			// Example: a non-gift row 3 with price 0 stops the save with row 3 in the message;
			// gifts may have price 0.
			if(BigDecimalUtil.toBigDecimal(qty).compareTo(BigDecimal.ZERO) <= 0) {
				throw new KDBizException(String.format("第%1$s行商品数量不能为0。", rowIndex));
			}
			BigDecimal price = entry.getBigDecimal("price");
			boolean isPresent = entry.getBoolean("ispresent");
			if(!isPresent && price.compareTo(BigDecimal.ZERO) <= 0) {
				throw new KDBizException(String.format("第%1$s行商品单价不能为0， 请联系价格管理员维护正确的价格。", rowIndex));
			}
		}
		
		return true;
	}
	
 	/**
	* 组装金额冲抵分录
	* @return: void
	*/
	private void buildRecEntryData(DynamicObject newOrder) {
		// Saved receipt rows are always rebuilt from the page. With neither the rebate-amount nor
		// the balance-model parameter, the order keeps none.
		DynamicObjectCollection recEntrys = newOrder.getDynamicObjectCollection("recentryentity");
		recEntrys.clear();
		
		// 是否使用返利
		boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
		//是否启用账户模型
		boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
		
		if(!(isUseRebateAmount || isEnableBalModel)) {
			return;
		}
		
		IDataModel model = this.getModel();
		
		DynamicObjectCollection modelRecEntries = model.getEntryEntity("recentryentity");
		if(null != modelRecEntries) {
			for(int rowIndex = 0; rowIndex < modelRecEntries.size(); rowIndex ++) {
				DynamicObject entry = modelRecEntries.get(rowIndex);
				DynamicObject newRecEntry = recEntrys.addNew();
				// seq is 1-based in page order; offset and account type are written as ids only.
				newRecEntry.set("seq", rowIndex+1);
				Object receiptOffsetObject = getEntryF7PKValue("recentryentity", "receiptoffset", rowIndex);
				if(null != receiptOffsetObject) {
					DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "receiptoffsetid", (Long)receiptOffsetObject);
				}
				Object accountTypeObject = getEntryF7PKValue("recentryentity", "accounttype", rowIndex);
				if(null != accountTypeObject) {
					DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "accounttypeid", (Long)accountTypeObject);
				}
				//金额冲抵可用余额
				newRecEntry.set("availablebalance", entry.get("availablebalance"));
				//金额冲抵单据金额
				newRecEntry.set("billamount", entry.get("billamount"));
				//金额冲抵使用金额/占用金额
				newRecEntry.set("usedamount", entry.get("usedamount"));
				//金额冲抵金额是否充裕
				newRecEntry.set("isenough", entry.get("isenough"));
				//金额冲抵金额是否可分摊冲抵
				newRecEntry.set("isshareoffset", entry.get("isshareoffset"));
				//金额冲抵提示信息
				newRecEntry.set("tipmsg", entry.get("tipmsg"));
				//金额冲抵账户体归集关系
				newRecEntry.set("cashpoolid", entry.get("cashpoolid"));   
				MobExtendHelper.setMobExtToOrmExt(entry, newRecEntry, this.getView().getEntityId(), "ocbsoc_saleorder");
			}
		}
		
		if(!CommonUtils.isNull(recEntrys)) {
			// loadRefence fills the referenced objects from the ids set above.
			BusinessDataServiceHelper.loadRefence(recEntrys.toArray(), recEntrys.getDynamicObjectType());
		}
	}
	
	/**
	 * 判断是否是组合商品分录
	 * @return: boolean
	 */
	private boolean isCombEntry(DynamicObject itemDynObj) {
		// True when the item's type id text equals the combination goods value.
		return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
	}
	
	/**
	 * Gives a delivery plan row seq 1 and copies the combination parent's item data into its sub_
	 * fields.
	 */
	protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
		//送货计划行号
		deliverEntryDynObj.set("seq", 1);
		
		setSubRowInfo(deliverEntryDynObj, parentEntryDynObj);
	}
	
	/**
	 * 设置组合商品父行商品信息
	 * @return: void
	 */
	private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
		//组合商品父项商品
		planEntryDynObj.set("sub_itemid", parentEntryDynObj.get("itemid"));
		// 组合商品父项商品 - 销售属性
		planEntryDynObj.set("sub_saleattrid", parentEntryDynObj.get("saleattrid"));
		// Quantities copied are the parent's approved ones, and the request date comes from
		// entryrequestdate.
		planEntryDynObj.set("sub_unitid", parentEntryDynObj.get("unit"));
		planEntryDynObj.set("sub_qty", parentEntryDynObj.get("approveqty"));	
		planEntryDynObj.set("sub_baseunitid", parentEntryDynObj.get("baseunit"));
		planEntryDynObj.set("sub_baseqty", parentEntryDynObj.get("approvebaseqty"));			
		planEntryDynObj.set("sub_assistunitid", parentEntryDynObj.get("assistunitid"));
		planEntryDynObj.set("sub_assistqty", parentEntryDynObj.get("approveassistqty"));
		//送货日期
		planEntryDynObj.set("sub_requestdate", parentEntryDynObj.get("entryrequestdate"));
	}
	
	
	private void deleteCartAfterSave(DynamicObject newOrder) {
		DynamicObjectCollection pageEntry = this.getModel().getEntryEntity("itementry");
		// Cart ids come from the page rows; item ids come from the order's rows without a parent.
		List<Long> cartIdList = pageEntry.stream().filter(r -> r.getLong("cartid") != 0).map(r-> r.getLong("cartid"))
        		.collect(Collectors.toList());
		
		List<Long> itemIds = new ArrayList<>();
		if(newOrder != null) {
		    DynamicObjectCollection itemEntry = newOrder.getDynamicObjectCollection("itementry");
		    itemIds.addAll(itemEntry.stream().filter(r -> r.getLong("combineparentid") == 0).map(r-> r.getLong(String.join("_", "itemid", "id")))
		            .collect(Collectors.toList()));
		}
		if(kd.occ.ocbase.common.util.StringUtils.isNotNull(cartIdList)) {
			int deleteCount = SaleOrderHelper.deleteCartByIds(cartIdList, itemIds);
			// Example: three cart ids but only two rows deleted. The page closes, the badge
			// refreshes, the order is unsubmitted and the exception ends the submit.
			if(deleteCount < cartIdList.size()) {
			    this.getView().close();
				this.getView().showTipNotification("操作失败，此购物车有商品已被他人下单");
				setCartBadgeInfo();
				long id = (Long)this.getModel().getValue("id");
				OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder", new Long[]{id} , CommonUtils.getOperateOption());
				throw new KDBizException("操作失败，此购物车有商品已被他人下单");
			}
		}
		
	}
	
	/**
	* 构造表头数据
	* @return: void
	*/
	private void buildHeaderData(DynamicObject order) {
		IDataModel model = this.getModel();
		// Modifier, modify time, request date and remark are written on every save.
		order.set("modifier_id", model.getValue("modifier_id"));
		order.set("modifytime"   , model.getValue("modifytime"));
		order.set("requestdate", model.getValue("requestdate"));
		order.set("orderremark", model.getValue("orderremark"));
		
		// Only new orders get initial statuses, channels, staff, region, invoice, org, currency,
		// rates, bill type and business type; edited orders keep those from the saved order.
		if(this.isAddNew()) {
			order.set("creator_id", model.getValue("creator_id"));
			order.set("createtime"   , model.getValue("createtime"));
			
			order.set("sourceapply", this.getSourceApp(this.getView()));
			order.set("sourceplatform", "2");
			order.set("orderdate", model.getValue("orderdate"));
			order.set("billstatus", "A");
			order.set("confirmstatus", "A");
			order.set("signstatus", "A");	
			order.set("closestatus", "A");
			order.set("isvaletorder", "0");
			
			
			//订货渠道
			long orderChannelId = (Long)getF7PKValue("orderchannelid");
			DynamicObjectUtils.setDynamicObjectLPkValue(order, "orderchannelid", orderChannelId);
			DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
			//售达方及各类渠道
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "customerid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "rebatechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesschannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "pricechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "balancechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "distributionchannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "dispatchchannel"));
                
                // Example: a dispatch channel set gives distributionstatus 1, none gives 0.
                long distributionChannelId = order.getLong("distributionchannelid_id");
                order.set("distributionstatus", distributionChannelId > 0L ? "1" : "0");
            
			
			//根据订货渠道与销售组织找到岗位信息
			List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(orderChannelDynObj, (Long)model.getValue("saleorgid_id"));
			if(!CommonUtils.isNull(channelSaleOrgInfoList)) {
				// Saler and department come from the first channel and sale-org record found.
				DynamicObject dynObj = channelSaleOrgInfoList.get(0);
				order.set("salerid_id", DynamicObjectUtils.getPkValue(dynObj, "saler"));
                order.set("departmentid_id", DynamicObjectUtils.getPkValue(dynObj, "department"));
			}
			
			this.initDefaultRegion(order);
			
			order.set("invoicetype", getValue("invoicetype"));
			Object invoeiceTakerObject = getF7PKValue("invoeicetakerid");
			if(null != invoeiceTakerObject) {
				DynamicObjectUtils.setDynamicObjectLPkValue(order, "invoeicetakerid", (Long)invoeiceTakerObject);
			}
			order.set("invoeicetakerid_id", getValue("invoeicetakerid_id"));
			order.set("invoicephone", getValue("invoicephone"));
			order.set("invoiceaddress", getValue("invoiceaddress"));
			
			DynamicObject[] newOrderArr = new DynamicObject[1];
			newOrderArr[0] = order;
			// References are loaded from the ids set so far, before the whole objects below are
			// assigned.
			BusinessDataServiceHelper.loadRefence(newOrderArr, order.getDynamicObjectType());
			
			//所属组织
			DynamicObject saleOrg = (DynamicObject)model.getValue("saleorgid");
			order.set("saleorgid", saleOrg);
			order.set("settleorgid", model.getValue("settleorgid"));
			order.set("settlecurrencyid", model.getValue("settlecurrencyid"));	
			order.set("salechannelid", model.getValue("salechannelid"));
			
			// 设置汇率表
			setExRateTable(getSettleOrg(saleOrg.getLong("id")), order);
			
			//供货商
			DynamicObject supplier = getF7Value("supplierid");
			//订单业务的单据类型
			long billTypeId = 0L;		
			if(supplier != null) {
				long supplierId = supplier.getLong("id");
				order.set("supplierid", supplierId);
				String supplyrelation = supplier.getString("supplyrelation");
				order.set("supplyrelation", supplyrelation);
				//渠道中的订货单据类型
				
				DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
				// The channel's bill type stays unless its customer owner and the supply relation
				// call for the other of the two fixed types; with no channel bill type the supply
				// relation alone chooses. Example: no channel type and relation B give 100004.
				billTypeId = orderChannel.getLong(String.join("_", "orderbilltype", "id"));
				
				//订单渠道没有指定购销单业务类型，则按照供货关系赋值单据类型
				if(billTypeId != 0L) {
					//订单渠道中的单据类型
					DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
					if(billTypeParam != null) {
						String bbcCustomerOwner =  billTypeParam.getString("customerowner");
						if(bbcCustomerOwner.equalsIgnoreCase("A")) {
							if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyrelation)) {
								billTypeId = 100004L;
							}
							
						}else if(bbcCustomerOwner.equalsIgnoreCase("B")) {
							if(ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyrelation)) {
								billTypeId = 100000L;
							}
						}
					}
				}else {
					if("A".equals(supplyrelation)) {
						billTypeId = 100000L;
					}else if("B".equals(supplyrelation)) {
						billTypeId = 100004L;
					}
				}
			}
			order.set(String.join("_", "billtypeid", "id"), billTypeId);
			//单据类型对应的业务类型
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
			long businessTypeId = 0L;
			String tradeType = "";
			// Without a bill type parameter, trade type stays empty, business type 0 and account
			// use model A.
			String accountUseModel = "A";
			if(billTypeParam != null) {
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype") ;
				if(businesstype != null) {
					businessTypeId = businesstype.getLong("id");
				}
				tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
				accountUseModel = DynamicObjectUtils.getString(billTypeParam, "accountusemodel");
			}
			order.set("pursalemodel", tradeType);
			order.set("accountusemodel", accountUseModel);
			
			DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesstypeid", businessTypeId);
			order.set("istax", Boolean.TRUE);
			order.set("paytype", model.getValue("paytype"));
			order.set("paystatus", "A");
			order.set("changestatus", "A");
			order.set("version", 1);
			order.set("closestatus", "A");
			
			//送货方式
			if(model.getValue("vehicleid") != null){
				// A vehicle on the page sets delivery way B.
				order.set("vehicleid", model.getValue("vehicleid"));
				order.set("deliveryway", "B");
			}
			//订单渠道上的控制订单数量属性
			order.set("iscontrolorderqty", orderChannelDynObj.get("iscontrolorderqty"));
			//拣货状态
			order.set("pickingstatus", "A");
			
			order.set("rebateaccounttype", model.getValue("rebateaccounttype"));
		}
		else if(this.isEdit()) {
		}
		
		// Promotion timestamp and extension fields are copied for new and edited orders alike.
		order.set("promotionupatetime", model.getValue("promotionupatetime"));
		MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), order, this.getView().getEntityId(), "ocbsoc_saleorder");
	}
	
	private void initDefaultRegion(DynamicObject saleOrder) {
		// The region is written only when the department maps to one.
		long departmentId = DynamicObjectUtils.getPkValue(saleOrder, "departmentid");
		
		long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
		
		if(regionId != 0L) {
			saleOrder.set("regionid_id", regionId);
		}
	}
	
	/**
	 * 传入当前的view, 获取来源应用
	 * @return: java.lang.String
	 */
	private String getSourceApp(IFormView view) {
		// Walks up while the parent's entity id starts with oc, and the topmost such page decides.
		// Example: an ocdma page opened from an ocsaa page whose own parent is not an oc page
		// returns 4.
		IFormView parentView = view.getParentView();
		if(parentView != null 
				&& parentView.getEntityId() != null 
				&& parentView.getEntityId().startsWith("oc")) {
			return this.getSourceApp(parentView);
		}
		return view.getEntityId().startsWith("ocdma") ? sourceapply_ocdma : sourceapply_ocsaa;
	}

    
    private void setEntryReceiveAddress(DynamicObject entry) {
        // Without a header address, the entry gets empty text and a null address.
        DynamicObject receiveAddressDynObj = this.getF7Value("receiveaddressid");
        entry.set("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"));
        entry.set("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"));
        entry.set("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"));
        entry.set("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"));
    }

    /**
     * 如果提交为最底层表单，则关闭该底层表单，弹出订单列表页。
     * 如果提交为中间层表单，则将提交行为加载到最底层表单
     */
    private void toOrderList(IFormView view) {
        // Stops on null or non-oc views and on the order list. Home pages run their saleorder
        // operation and ocsaa customer orders their order operation; any other oc page closes this
        // page, sends the action and repeats with its parent.
        if(view == null || view.getEntityId() == null || !view.getEntityId().startsWith("oc")) {
            return;
        }
        switch(view.getEntityId()) {
            case "ocdma_saleorder_list":
                return;
            case "ocdma_homeindex":
            case "ocdma_mallhomeindex":
                view.invokeOperation("saleorder");
                this.getView().sendFormAction(view);
                return;
            case "ocsaa_customerorder_add":
                view.invokeOperation("order");
                this.getView().sendFormAction(view);
                return;
            default:
                this.getView().close();
                this.getView().sendFormAction(view);
                this.toOrderList(view.getParentView());
                return;
        }
    }
    
    //弹出促销赠品选择框
    private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, 
                                         boolean isFromBtn) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(page_promotion);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The gift rows and the currency's amount precision go to the dialog as custom params; the
        // callback id records which path started it.
        parameter.setCustomParam("presentDynObjList", presentDynObjList);
        parameter.setCustomParam("amountprecision", this.getAmtPrecision());

        parameter.setCloseCallBack(new CloseCallBack(this, isFromBtn ? PRESENT_SELECT : PRESENT_SELECT_SUBMIT));
        this.getView().showForm(parameter);
    }
    
    private int getAmtPrecision() {
        // Two decimal places unless the settle currency gives its own precision.
        int amountPrecision = 2;
        DynamicObject settleCurrencyDynObj = this.getF7Value("settlecurrencyid");
        if(settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }

    private void buildItemEntryData(DynamicObject order) {

        IDataModel model = this.getModel();
        // 订单明细
        DynamicObjectCollection newEntries = order.getDynamicObjectCollection("itementry");
        // Rows are rewritten inside beginInit and endInit on the saved collection.
        newEntries.beginInit();
        DynamicObjectCollection modelEntries =  model.getEntryEntity("itementry");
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
                // A saved row is reused only when editing and its entryid is still on the page;
                // anything else gets a new row. Example: editing with page entry ids 11, 0 and 12
                // reuses rows 11 and 12 and adds one new row.
                if(isAddNew()||eId==0 || entryMap.get(eId)==null) {
                    newEntry = newEntries.addNew();
                }else {
                    newEntry = entryMap.get(eId);
                }
                // For a new order, a pre-assigned entryid becomes the row id, so component rows
                // keep pointing at their parent.
                if(eId!=0&& isAddNew()) {
                    newEntry.set("id",eId);
                }
                this.setNewEntry(newEntry,"itementry","combinationid",rowIndex);
                newEntry.set("combinationid",modelEntry.get("combinationid"));
                newEntry.set("combineparentid",modelEntry.get("combineparentid"));
                newEntry.set("pricepercent",modelEntry.get("pricepercent"));
                newEntry.set("subitemqty",modelEntry.get("subitemqty"));
                // Sale attribute and stock type are always cleared.
                newEntry.set("saleattrid",null);
                newEntry.set("stocktype",null);
                // 订单明细序号
                newEntry.set("seq",rowIndex+1);
                DynamicObject itemDynObj = modelEntry.getDynamicObject("itemid");

                long itemId = (long) getEntryF7PKValue("itementry", "itemid", rowIndex);

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"itemid",itemId);

                // 促销商品
                newEntry.set("ispresent",modelEntry.get("ispresent"));
                newEntry.set("ispromotion",modelEntry.get("ispromotion"));
                newEntry.set("isjoinpromotion",modelEntry.get("isjoinpromotion"));

                // 物料及辅助属性
                Object materialObject = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
                long materialId = materialObject == null ? 0L : (long) materialObject;
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"materialid",materialId);

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"auxptyid",this.getAuxptyId(rowIndex));

                // 填充单位
                long unitId = (long) this.getEntryF7PKValue("itementry", "unit", rowIndex);
                long auxUnitId = 0;
                Object auxUnit = this.getEntryF7PKValue("itementry", "auxunit", rowIndex);
                if (auxUnit != null) {
                    auxUnitId = CommonUtils.stringToLong(auxUnit);
                }

                // assistunitid is written from the page's auxiliary unit and then from the item's
                // assistunit; the second write is the one kept.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"unit",unitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"assistunitid",auxUnitId);
                long baseUnitId = 0;
                long assistUnitId = 0;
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
                if (unitId != 0L && baseUnitId != 0L) {
                    alterBaseQty = SaleOrderHelper.unitConvert(alterQty, baseUnitId, unitId, materialId);
                    baseQty = SaleOrderHelper.unitConvert(qty, baseUnitId, unitId, materialId);
                }

                // A zero converted base quantity falls back to the unconverted qty. Example: if
                // conversion gives 24 for qty 2, 24 is stored; a missing unit or a 0 result stores
                // 2.
                newEntry.set("reqbaseqty", alterBaseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : alterBaseQty);
                newEntry.set("approvebaseqty", baseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : baseQty);

                // 数量和辅助数量要根据主辅单位进行转换
                BigDecimal alterAssistQty = BigDecimal.ZERO;
                BigDecimal assistQty = BigDecimal.ZERO;
                if (unitId != 0L && assistUnitId != 0L) {
                    alterAssistQty = SaleOrderHelper.unitConvert(alterQty, assistUnitId, unitId, materialId);
                    assistQty = SaleOrderHelper.unitConvert(qty, assistUnitId, unitId, materialId);
                }
                // These replace the page's auxqty written above, so they are 0 when the row unit
                // or the item's assistunit is missing.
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
                // A channel warehouse is filled only for bill type 100002.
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
                // An empty line type falls back to the default; its sale, rebate and budget flags
                // are copied to the row.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry,"orderlinetypeid",orderlineTypeId == null ? this.getOrderlinetypeId() : (long)orderlineTypeId);
                DynamicObject orderLineTypeDynObj = modelEntry.getDynamicObject("orderlinetypeid");
                if(orderLineTypeDynObj!=null){
                    newEntry.set("issale",orderLineTypeDynObj.getBoolean("issale"));
                    newEntry.set("isrebate",orderLineTypeDynObj.getBoolean("isrebate"));
                    newEntry.set("isbudget",orderLineTypeDynObj.getBoolean("isbudget"));
                }
                this.setIsKneadPrice(rowIndex, newEntry);
                // 移动端的自定义扩展字段 set到 ormentity
                MobExtendHelper.setMobExtToOrmExt(modelEntry, newEntry, this.getView().getEntityId(), "ocbsoc_saleorder");

            }
        }

        // 加载引用字段
        if (!CommonUtils.isNull(newEntries)) {
            // References are loaded before the per-row recalculation below.
            BusinessDataServiceHelper.loadRefence(newEntries.toArray(), newEntries.getDynamicObjectType());
        }

        for (int i=0;i<newEntries.size();i++) {
            DynamicObject newEntry = newEntries.get(i);
            int seq = newEntry.getInt("seq");
            // seq - 1 is used as the page row index, which holds because seq was written as
            // rowIndex + 1 for every row, reused ones included.
            int rowIndex = seq - 1;

            // 执行订单商品行的金额相关计算
            new SaleOrderAlgorithmForMobile(order).calByEntryChange("taxprice", rowIndex);
            // 标准单价
            boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
            if (!isPresent) {
                newEntry.set("standardprice", this.getValue("actualtaxprice", rowIndex));
            } else {
                newEntry.set("standardprice", this.getValue("standardprice", rowIndex));
            }
            BigDecimal standardprice = (BigDecimal)newEntry.get("standardprice");
            BigDecimal qty = (BigDecimal)newEntry.get("approveqty");
            // Example: qty 3 at 9.995 gives 29.985, rounded half up to 29.99 at 2 places.
            BigDecimal standardAmount = qty.multiply(standardprice).setScale(this.getAmtPrecision(),BigDecimal.ROUND_HALF_UP);
            newEntry.set("standardamount",standardAmount);
        }

        newEntries.endInit();

    }

    private void buildPromotionEntryData(DynamicObject order) {
        // 促销明细
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection promotionEntry = order.getDynamicObjectCollection("promotion_entry");
        // Saved promotion rows are discarded and rebuilt one by one from the page.
        promotionEntry.clear();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("promotion_entry");
        if (entries == null || entries.isEmpty()) {
            promotionEntry.clear();
        } else {
            for(int rowIndex=0;rowIndex<entries.size();rowIndex++) {
                DynamicObject entry = entries.get(rowIndex);
                DynamicObject newEntry = promotionEntry.addNew();
                newEntry.set("seq",rowIndex+1);
                // Reference fields go through setNewEntry, which writes 0 for empty ones.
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
        // A new order keeps no saved rows. For an edit, saved rows whose id is still a page
        // entryid are kept and re-added in map order; the rest are dropped. Example: saved 11, 12
        // and 13 with page ids 11 and 13 keep 11 and 13.
        if(isAddNew()){
            newEntries.clear();
        }else{
            // 原销售订单行ID
            List<Long> eIdList = modelEntries.stream().filter(k->k.getLong("entryid")!=0)
                    .map(k->k.getLong("entryid")).collect(Collectors.toList());
            for(DynamicObject newEntry:newEntries){
                long entryId = (long)newEntry.getPkValue();
                if(eIdList.contains(entryId)){
                    entryMap.put(entryId, newEntry);
                }
            }
            newEntries.clear();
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
            case op_selectaddress:
                if(returnData != null){
                    // Cleared first, so writing the returned address is always a change from
                    // empty.
                    this.getModel().setValue("receiveaddressid",null);
                    this.getModel().setValue("receiveaddressid", returnData);
                }
                break;
            case "itemid":
                ListSelectedRowCollection returnRowCollection = (ListSelectedRowCollection)returnData;
                // A list closed without confirming returns nothing and changes nothing.
                if(returnRowCollection == null) {
                    break;
                }
                // An empty choice removes the new row through the delete button. Otherwise the
                // first selected item fills the current row, add sets the quantity or opens the
                // picker, and the line type is set.
                if(returnRowCollection.isEmpty()) {
                    Button button = this.getControl(op_deleteentry);
                    if(button != null) {
                        button.click();
                    }
                }else {
                    this.setValue("itemid",returnRowCollection.get(0).getPrimaryKeyValue(),this.getCurrentRowIndex("itementry"));
                    int currentRowIndex = this.getCurrentRowIndex("itementry");
                    this.add(currentRowIndex);
                    this.setValue("orderlinetypeid",this.getOrderlinetypeId(),currentRowIndex);
                }
                break;
            case OCDMA_SELECT_AUXPTY:
                if(returnData==null) {
                    return;
                }
                HashMap<String,Object> returnDataAuxpty = (HashMap<String,Object>)returnData;
                int index = (int)returnDataAuxpty.get("index");
                long auxptyId = (long)returnDataAuxpty.get("auxpty");
                BigDecimal qty = (BigDecimal)returnDataAuxpty.get("qty");
                BigDecimal auxQty = (BigDecimal)returnDataAuxpty.get("auxqty");
                // The index in the returned map picks the row; qty is written after the auxiliary
                // property and auxiliary quantity.
                this.setValue("auxptyid",auxptyId,index);
                this.setValue("auxqty",auxQty,index);
                this.setValue("qty",qty,index);
                break;
            case PRESENT_SELECT:
            case PRESENT_SELECT_SUBMIT:
                JSONArray jsonArray = (JSONArray) returnData;
                DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
                // 获取商品明细
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                // 删除商品明细中标记为促销的行
                if (!CommonUtils.isNull(itemEntryColl)) {
                    // Item rows created by promotions are removed before gift rows are built
                    // again.
                    List<Integer> itemEntryRowIndexList = itemEntryColl.stream()
                            .filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq")-1).collect(Collectors.toList());
                    if (!CommonUtils.isNull(itemEntryRowIndexList)) {
                        this.getModel().deleteEntryRows("itementry",itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
                    }
                }
                Set<Long> selectPromEntryIdSet = new HashSet<>(0);
                // 已处理且未标记选择的赠品行
                Set<Long> processedPresentIds = promotionEntryColl.stream()
                        .filter(obj -> "1".equals(obj.getString("processstatus")) && obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent"))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                selectPromEntryIdSet.addAll(processedPresentIds);
                // 选单界面选择的赠品信息
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    selectPromEntryIdSet.addAll(setSelectPresentPromotionEntry(jsonArray, promotionEntryColl));
                }

                // 根据促销赠品信息生成一行商品，并且标记为赠品
                createPresentItemEntry(promotionEntryColl,selectPromEntryIdSet);
                // 删除未选中的赠品行
                deletePromotionPresentEntry(promotionEntryColl,selectPromEntryIdSet);
                this.getView().updateView("promotion_entry");

                this.setValue("autodeleterow", true);

                // 存在更新时间，说明是重新适配的促销，不需要重新计算金额
                Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
                setIsJoinPromotionByPromotionEntry();
                // Only a first application computes discounts, locks promotion quantities and
                // stamps the time; with no promotion rows left the stamp stays empty.
                if(promotionUpdateTime == null){
                    // 促销分摊计算
                    this.calculatePromotionDiscount();
                    // 设置促销分录可用状态
                    this.setPromotionEntityEnable();
                    int rowCount = this.getModel().getEntryRowCount("promotion_entry");
                    this.getModel().setValue("promotionupatetime",rowCount > 0 ? TimeServiceHelper.now() : null);
                }
                // The submit variant saves and submits straight after the gifts are applied.
                if(PRESENT_SELECT_SUBMIT.equals(key)){
                    this.saveOrder(true);
                    this.submit();
                }
                break;
            case ITEMSELECT_BTN:
                Object[] selectIds = (Object[])closedCallBackEvent.getReturnData();
                // Nothing chosen means nothing is added.
                if(selectIds == null ||selectIds.length==0){return;}
                // 查询组合商品
                DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectIds);
                int size = combineItemDynColl.size();
                Map<Long,List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
                if(!CommonUtils.isNull(combineItemDynColl)){
                    combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                }
                // 申请全局id
                long[] genLongIds = {};
                if(combineItemDynMap.size()>0){
                    // One global id is reserved per distinct combination among the selected items.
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
                        getModel().getEntryRowEntity("itementry",rowIndex).set("id",genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if(combineItemDynList==null){continue;}

                        setValue("combinationid",combineItemDynList.get(0).getLong("id"),rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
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
                    // Line type and qty 1 are written after the components exist; when the qty
                    // change handler runs, setCombineItemQty gives each component subitemqty × 1.
                    setValue("qty",BigDecimal.ONE,rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "receiptoffset": {
                // Only receipt offsets of types 1, 3 and 4 are offered, minus those already on a
                // receipt row.
                QFilter qFilter = new QFilter("type", "in", new String[]{"1", "3", "4"});

                F7Utils.addF7Filter(e, qFilter);
                DynamicObjectCollection recEntityColl = getModel().getEntryEntity("recentryentity");

                // 排除已在收款分录中选用的款单
                Set<Long> idSet = recEntityColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffset")).collect(Collectors.toSet());

                if (!CommonUtils.isNull(idSet)) {
                    qFilter = new QFilter("id", "not in", idSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            }

            case "receiveaddressid": {
                DynamicObject receiveChannel = getModel().getDataEntity().getDynamicObject("orderchannelid");
                // Without an order channel there is nothing to filter addresses by, so the
                // selector is refused.
                if (receiveChannel == null) {
                    getView().showTipNotification("请先设置渠道收货地址。");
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

                // Offers users linked to the order or balance channel through audited, enabled
                // partner-user records; 0 is removed so an unset channel adds nothing.
                Set<Long> idSet = new HashSet<>(2);
                idSet.add(orderChannelId);
                idSet.add(balanceChannelId);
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

                // Line types are offered when their offset type is 2 or 0, or their money account
                // is an incentive account with issupportitem 0; all must be enabled.
                QFilter qf = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
                DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", qf.toArray());

                QFilter qfilter = new QFilter("offsettype", "in", new String[]{"2", "0"});
                if (!CommonUtils.isNull(dynColl)) {
                    Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());

                    qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
                }
                qfilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
                DynamicObject userInfo = UserUtil.getUserInfo();
                MulBasedataDynamicObjectCollection usertypes = (MulBasedataDynamicObjectCollection) userInfo.get("usertypes");
                List<Long> pks = usertypes.stream().map(k -> (Long) ((DynamicObject) k.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
                // Users without the user type of id 1 cannot pick the line type excluded here.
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

        // Rule lookup by sale org, order channel, item, unit and auxiliary property, with the page
        // cache passed along.
        return OrderQuantityUtil.getOrderQuantityRlue(getSaleOrgId(), getOrderChannelId(), getItemId(index), getUnitId(index), getAuxptyId(index), this.getPageCache());
    }

    /**
     * 设置结算币种
     */
    private void setSettleCurrency() {
        DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
        if (orderChannelDynObj != null) {//有渠道，币种取渠道上的
            // Currency follows the order channel; no channel clears it.
            setValue("settlecurrencyid", orderChannelDynObj.getLong("currency.id"));
        } else {
            setValue("settlecurrencyid", null);
        }
    }

    private boolean matchPromotion(boolean isFromBtn) {
        // Returns true only when a gift dialog was opened.
        boolean isShowWindow = false;

        //查询单据是否已经存在促销执行集合
        DynamicObjectCollection pagePromotionEntry = getModel().getEntryEntity("promotion_entry");
        // With promotion rows already present, a button call does nothing more; a submit call
        // opens the dialog for gift rows still unprocessed, or returns false.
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
            // Matching needs a saved order; getOrder returns null for id 0.
            DynamicObject newSaleOrder = getOrder();
            if (newSaleOrder == null)
                return false;
            DynamicObjectCollection promotionEntryColl = newSaleOrder.getDynamicObjectCollection("promotion_entry");
            List<DynamicObject> orderPromotionEntryList = null;

            try {
                orderPromotionEntryList = PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
            } catch (Exception e) {
                if (isFromBtn)
                    getView().showTipNotification("订单已保存,未匹配到促销政策。");
            }
            // Service rows replace the page's promotion rows. If any needs a choice, only
            // selectable gifts go to the dialog; otherwise every gift row is taken, gift item rows
            // are built, discounts computed, quantities locked, join flags set and the timestamp
            // written.
            if (orderPromotionEntryList != null && !orderPromotionEntryList.isEmpty()) {
                // 将本次促销执行属性存入，保存页面并刷新
                createPromotionEntry(orderPromotionEntryList);
                // 赠品提示
                Object[] selectPresent = orderPromotionEntryList.stream()
                        .filter(obj -> obj.getBoolean("selectpresent"))
                        .toArray();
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
                    setIsJoinPromotionByPromotionEntry();
                    // 设置促销更新时间
                    int rowCount = getModel().getEntryRowCount("promotion_entry");
                    getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);

                    // On the submit path, receipt, item and promotion rows are rebuilt onto the
                    // order field and saved again with a plain operate option.
                    if (!isFromBtn) {//执行促销完成后,重构收款,金额并保存单据

                        buildRecEntryData(order);
                        BigDecimal sumReceivableAmount = getNullToZero(getModel().getValue("sumreceivableamount"));
                        BigDecimal sumRecAmount = getNullToZero(getModel().getValue("sumrecamount"));
                        order.set("sumrecamount", sumRecAmount);
                        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
                        order.set("uuid", getValue("uuid"));

                        // 重构单据
                        buildItemEntryData(order);
                        buildPromotionEntryData(order);
                        // 单据保存
                        OperateOption saveOption = CommonUtils.getOperateOption();
                        if (isEdit()) {
                            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
                            if (itemEntry != null) {
                                for (DynamicObject item : itemEntry) {
                                    item.getDynamicObjectCollection("subentryentity").clear();
                                }
                            }
                        }
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", new DynamicObject[]{order}, saveOption);
                        if (!result.isSuccess()) {
                            showMessage(result, false);
                            // A failed save shows its messages and reports that no dialog is open.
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
        // Every promotion row is deleted by seq - 1, then the item rows created by promotions,
        // then the timestamp is cleared.
        DynamicObjectCollection promotionEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
        if (!CommonUtils.isNull(promotionEntryColl)) {
            List<Integer> promoEntryRowIndexList = promotionEntryColl.stream()
                    .map(obj -> obj.getInt("seq") - 1)
                    .collect(Collectors.toList());

            // 取消促销执行,删除促销执行行
            getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
        }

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
        // With no promotion rows left, calculatePromotionDiscount gives every normal row
        // promotiondiscount 0 and leaves price discounts alone; this loop then restores each row's
        // oldpricediscount under autoedititementry.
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
        // Existing promotion rows are dropped; each service row is copied property by property
        // into a new page row, numbered from 1 and marked processed.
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
            // Only selected gift rows with presentqty above 0 become item rows. Example: gift A
            // plain and gift B a combination of two parts need 1 + 3 = 4 rows: A first, then B's
            // parent and its two parts.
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
                // The promotion row records the new item row's seq in orderentryid.
                setValue("orderentryid", itemEntryDym.get("seq"), promotionEntryDynObj.getInt("seq") - 1);
                setValue("ispromotion", true, rowIndex);
                setValue("isjoinpromotion", true, rowIndex);
                BigDecimal presentPrice = promotionEntryDynObj.getBigDecimal("presentprice");
                // Example: presentprice 0 makes the row a gift; 5 makes it a priced promotion
                // item.
                setValue("ispresent", BigDecimal.ZERO.compareTo(presentPrice) == 0, rowIndex);//根据赠品单价是否为0判断是否为赠品

                if (CommonUtils.isNull(combineItemDynList)) {
                    setValue("itemid", selectItemId, rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    index++;
                } else {
                    fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    // A combination advances the index past its parent and every component.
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
        int amountPrecision = this.getAmtPrecision();
        for (DynamicObject itemEntryObj : itemEntryColl) {
            boolean isSelectPromotionDiscount = false;
            boolean isSelectPriceDiscount = true;
            // Promotion item rows and combination components are skipped; planned amounts are
            // looked up by the row's own pk.
            if (!itemEntryObj.getBoolean("ispromotion") && itemEntryObj.getLong("combineparentid") <= 0) {
                long entryId = itemEntryObj.getLong("id");
                BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
                planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;//金额默认值=0;

                // Only with a positive planned amount is the discount type consulted; otherwise
                // the row keeps its price discount and gets no promotion discount.
                if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {//金额等于0时,不需要考虑客户或公司促销折扣类型
                    BigDecimal priceDiscount = BigDecimal.ZERO;
                    // qty × pricediscount is compared only under the customer- and company-first
                    // types. Example under customer-first: qty 10 at 2 gives 20 against a plan of
                    // 15, so only the price discount is kept; against 30, only the promotion
                    // discount.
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
                    // The promotion discount is the smaller of the row amount and the plan, where
                    // the amount is taxamount when the price discount is also kept and
                    // beforetaxamount otherwise. Example: amount 80 and plan 30 give 30.
                    BigDecimal taxAmount = isSelectPriceDiscount ?
                            (BigDecimal) getValue("taxamount", rowIndex) : (BigDecimal) getValue("beforetaxamount", rowIndex);
                    if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                        promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);

                        // 将物料的促销匹配明细设置到促销行
                        setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                    }
                }

                setValue("promotiondiscount", promotionDiscount, rowIndex);

                // The price discount is dropped under autoedititementry, so no undo prompt
                // appears.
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
            // Promotion rows get a fixed quantity; all other rows become editable.
            Boolean isPromotionEntry = (Boolean) getValue("ispromotion", i);
            getView().setEnable(!isPromotionEntry, i, new String[]{"qty"});
        }
    }

    /**
     * 取消促销时,还原折扣并将是否参与促销设为否
     *
     * @param itemEntryColl 物料分录
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        if (itemEntryColl != null && itemEntryColl.size() > 0) {
            // autoedititementry wraps the writes so restoring discounts does not raise the undo
            // prompt.
            setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
                setValue("isjoinpromotion", false, rowIndex);
            }
            setValue("autoedititementry", false);
        }
    }

    private DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {

        // Detail fields are aliased to their plain names. There is one result row per component,
        // so grouping by combitemid gives each combination's parts, and id is the combination id.
        String selectFields = String.join(",", "id", "combitemid",
            getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"),
            getEntityFieldKey("itemdetail", "pricepercent"),
            getEntityFieldKey("itemdetail", "materialassist"));
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        // Only audited combinations that are on sale.
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));

        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {

        // The gift row takes unit, auxiliary property, quantity and price from the promotion row.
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
        // The parent row gets item data and the combination id and its quantity is cleared;
        // createPresentItemEntry sets it to presentqty right after.
        setItemEntityFieldInfo(currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);

        setValue("combinationid", combinationId, currentRowIndex, false);
        setValue("qty", null, currentRowIndex, true);

        // 生成组合id
        DynamicObject combineEntryDynObj = BusinessDataServiceHelper.newDynamicObject(getModelName())
            .getDynamicObjectCollection("itementry").addNew();
        // A new id is drawn with the alias of a scratch itementry row type and put on the page
        // row; the components reference it.
        long genLongId = DB.genLongId(combineEntryDynObj.getDataEntityType().getAlias());
        combineEntryDynObj = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryDynObj.set("id", genLongId);

        // 是否赠品
        boolean isPresent = this.getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = this.getBooleanValue("ispromotion", currentRowIndex);
        boolean isJoinPromotion = this.getBooleanValue("isjoinpromotion", currentRowIndex);

        // 子物品数据
        currentRowIndex++;
        // Components fill the rows after the parent and copy its gift, promotion and line-type
        // flags; their quantities are the defined component quantities.
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");

            setValue("itemid", subItemId, currentRowIndex, false);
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

            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);

            long auxptyid = subItemDynObj.getLong("materialassist");
            // Where an auxiliary property is set, references are loaded and the value is written
            // again.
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
        // Positive planned amounts are summed per order entry id. Example: two rows for entry E
        // with 10 and 5 give 15; a row with 0 is skipped.
        Map<Long,BigDecimal> planeDeductAmountMap = new HashMap<>(10);
        for(DynamicObject entryDynObj : promotionEntryColl) {
            long orderEntryId = entryDynObj.getLong("orderentryid");
            BigDecimal planeDeductAmount = entryDynObj.getBigDecimal("planedeductamount");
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
        // Unknown types select nothing, and ties go to the promotion discount. Example under
        // company-first: price 10 against plan 15 keeps the price discount; price 20 keeps the
        // promotion discount.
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
        // The discount is spread over the entry's promotion rows in order: each gets the smaller
        // of its plan and what remains, and the remainder drops by the full plan. Example: 12 over
        // plans 10 and 5 gives 10 then 2; a third row would get nothing.
        int size = promotionEntryColl.size();
        for(int i=0 ; i<size ; i++) {
            
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            //订单行匹配，剩余促销抵扣金额与已申请的促销抵扣金额都>0，才需要赋值
            if(orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0 && planeAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal actualAmount = planeAmount.compareTo(promotionDiscount) <= 0 ? planeAmount : promotionDiscount;
                getModel().setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq")-1);
                promotionDiscount = promotionDiscount.subtract(planeAmount);
            }
        }
    }
    
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // Example: itemdetail and qty give itemdetail.qty qty.
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }
    
    
 // 组合子项物品变化事件
    private void combineSubItemChange(long combineItemId, int rowIndex) {
        // Fills the component row from its item and records its combination id.
        setItemEntityFieldInfo(rowIndex);
        setValue("combinationid", combineItemId, rowIndex, false);
        this.triggerChangeEvent = true;
    }
    
    private long getAuxptyId(int index) {
        Object auxpty = this.getEntryF7PKValue("itementry", "auxptyid", index);
        // Returns 0 when no auxiliary property is set.
        return auxpty == null ? 0 : (long) auxpty;
    }
    
    private long getItemId(int index) {
        // The casts here and in getUnitId need the field to hold a value.
        return (long) this.getEntryF7PKValue("itementry", "itemid", index);
    }
    
    private long getUnitId(int index) {
        return (long) this.getEntryF7PKValue("itementry", "unit", index);
        
    }

    @SuppressWarnings("unused")
    private long getSupplyRelationId(int index) {
        // The index is not used; the supplier authorisation pk is the same for every row.
        return (long) this.getF7PKValue("supplierid");
    }
    
    private void setAuxptyValue(int index) {
        // The label text goes through the card entry's custom properties; with no property or no
        // name found the label is left unchanged.
        CardEntry cardEntry = (CardEntry)this.getControl("itementry");
        long auxptyId = getAuxptyId(index);
        if(auxptyId != 0) {
            Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
            if(auxpty != null) {
                Map<String, Object> mapTextfield = new HashMap<>(1);
                Map<String, Object> labelField = new HashMap<>(1);
                labelField.put("text", auxpty.getAuxptyName());
                mapTextfield.put(AUXPTY_VALUE, labelField);
                cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextfield);
            }
        }
    }

    /**
     * 设置界面控件的显隐和属性
     */
    private void setFieldEnableAndVisible() {
      setItemEntityFieldVisible();
      setFieldMustInputByInvoiceType();  
    }
    
   
    /**
     * 开票类型非空且不为2时，开票字段必录；否则不必录，且收票人和开票地址不可编辑
     */
    private void setFieldMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        // Example: type 1 makes taker, phone and address required and editable; empty or 2 makes
        // them optional and disables taker and address, while phone stays editable.
        boolean isInvoiceRequired = (!kd.occ.ocbase.common.util.StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType));
        this.setMustInput("invoeicetakerid", isInvoiceRequired);
        this.setMustInput("invoicephone", isInvoiceRequired);
        this.setMustInput("invoiceaddress", isInvoiceRequired);
        this.getView().setEnable(isInvoiceRequired,new String[] {"invoeicetakerid","invoiceaddress" });

    }
    
    /**
     * 获取单据上的订货渠道ID
     */
    private long getOrderChannelId() {
        // The cast needs an order channel to be set.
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
        // Rows are added first, then bill amounts are computed over every row.
        createRecEntityNewEntryRow();
        setUseAmountByRecEntity();
    }
    
    /**
     * 添加尚未存在于分录中的收款抵销类型的收款抵销分录数据
     */
    private void createRecEntityNewEntryRow() {
        // 收款抵销类型集合
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        // Nothing is added when there are no offset types, or when all are already on rows.
        if(CommonUtils.isNull(offsetDynObjColl)) {
            return;
        }
        
        // 已有的收款抵销分录集合
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "receiptoffset")).collect(Collectors.toSet());
        
        // 刨除已存在于收款分录中的收款抵销类型
       List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream().filter(obj -> !offsetIdSet.contains(obj.getLong("id")))
               .collect(Collectors.toList());
        
       if(CommonUtils.isNull(offsetDynObjList)) {
           return;
       }
        
       int [] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjList.size());
       int index = 0;
       // Change handling is off while the new rows are written, so the account type comes straight
       // from the offset type's money account.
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
        // Each item row triggers a full recomputation, and the last call's result stands; with no
        // item rows nothing is recomputed.
        if(CommonUtils.isNull(recEntryColl)) {
            return;
        }
        
        // 按销售订单分录逐行重算收款抵销金额
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        for(DynamicObject entryDynObj : itemEntryColl) {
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
            // Row keys with a negative index skip the row part but still rebuild the receipt rows.
            if (index < 0) {
                break;
                
            }
        
            boolean autoEdit = this.getBooleanValue("autoedititementry");
            // Outside automatic edits, the fixed line type makes the row a gift.
            if("orderlinetypeid".equals(key) && !autoEdit) {
                long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", index));
                // 行类型是免费赠品
                if (1275450424601722880L == orderLineTypeId) {
                    setValue("ispresent", true, index);
                }
            }

            boolean isPresent = this.getBooleanValue("ispresent", index);
            if (!isPresent) {
                setValue("standardprice", this.getValue("actualtaxprice", index), index);
            }
            break;
        // Header keys go straight to the rebuild; any other key returns.
        case "settlecurrencyid":
        case "settleorgid":
            break;
        default:
            return;

        }
        
        // 录入行发生变化的联动数据处理
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
        
        
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        // 1、按行类型的资金账户ID，分组订单分录
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(dynObj -> "1"
            .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
            .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(
                dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));

        // 遍历分录行
        for (DynamicObject recEntryDynObj : recEntryList) {
            // Every receipt row is blanked first, so accounts with no item rows end up empty.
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
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {
                continue;
            }

            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // Example: rows of 100 and 50 on account M, none of them combination parents, give the
            // first receipt row of M a bill amount of 150.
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
         // Accounts used by line types with offset type 1.
         List<Long> offsetAccountIdList = itemEntryColl.stream().filter(
                 dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
                 ).map(dynObj -> 
                 DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")).collect(Collectors.toList());
         
         // 收款抵销的类型
        String type = DynamicObjectUtils.getString(this.getF7Value("receiptoffset", rowIndex), "type");
        DynamicObject accountDynObj = this.getF7Value("accounttype", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        
         
         Boolean isEnable = true;
         // 设置使用收款抵销类型是否可编辑
         if("2".equals(type) ||offsetAccountIdList.contains(accountId) || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem") ) {
             isEnable = false;
         }
         getView().setEnable(isEnable, rowIndex, "receiptoffset");
         
         // 设置使用金额是否可编辑
         String recUseTypeStr = CustomerParamsUtil.getRecUseType(getF7PKValue("saleorgid"));
         // Used amount is editable only under receipt use type 1, with the offset column open and
         // the offset not auto-used; the background colour follows.
         boolean flag = "1".equals(recUseTypeStr);
         boolean isManualUse = !DynamicObjectUtils.getBoolean(this.getF7Value("receiptoffset", rowIndex), "isautouse");
         this.getView().setEnable(flag&&isEnable&&isManualUse, rowIndex, "usedamount");
         
         this.setCellBackColor("recentryentity", "usedamount", rowIndex, flag&&isEnable&&isManualUse?"#ffffff":"#f2f2f2");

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

         DynamicObject receiptOffsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffset", rowIndex);
         String typeStr = "";
         if(receiptOffsetDynObj != null){
             typeStr = receiptOffsetDynObj.getString("type");
         }
         
         // 收款抵销类型为非手工调整时,本次使用金额不能小于0
         if(!"3".equals(typeStr)){
             BigDecimal usedAmount = (BigDecimal) this.getValue("usedamount", rowIndex);
             if(usedAmount.compareTo(BigDecimal.ZERO) < 0) {
                 this.setValue("usedamount", oldValue, rowIndex, false);
                 this.getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。", "SaleOrderEdit_9", "occ-ocbsoc-formplugin"));
                 return;
             }
         }
         
         // 中台使用可用余额时，本次使用金额小于等于可用余额
         boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
         // Under the rebate-amount parameter, a type 1 row cannot exceed its available balance.
         // Example: 100 against 80 is reverted.
         if(isuserebateamount && "1".equals(typeStr)) {
             BigDecimal usedAmount = (BigDecimal) this.getValue("usedamount", rowIndex);
             BigDecimal availableBalanceAmount = (BigDecimal) this.getValue("availablebalance", rowIndex);
             if(usedAmount.compareTo(availableBalanceAmount) > 0 ) {
                 this.setValue("usedamount", oldValue, rowIndex, false);
                 this.getView().showTipNotification(ResManager.loadKDString("本次抵扣金额不能大于当前可用余额。", "SaleOrderEdit_10", "occ-ocbsoc-formplugin"));
                 return;
             }
         }
                
         calculateSumUnRecAmount();
     }

    /**
     * 清空抵扣账户不属于订单行类型资金账户的收款明细使用金额
     */
    private void clearPaymentRecEntry() {
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Accounts referenced by line types with offset type 1.
        Set<Long> accountIdSet = itemEntryColl.stream().filter(dynObj -> {
            return "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"));
        }).map(dynObj -> {
            return DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid");
        }).collect(Collectors.toSet());
        // 指定抵扣方式且账户不在订单行类型的资金账户中，则清空使用金额
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryColl) {
            // Rows of the one receipt offset compared here lose their used amount when their
            // account is not among those.
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffset") == 1026781817216422912L
                    && !accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttype"))) {
                setValue("usedamount", null, recEntryDynObj.getInt("seq") - 1, false);
            }
        }
        triggerChangeEvent = true;
    }

    /**
     * 计算已收款金额与未收款金额
     */
    private void calculateSumUnRecAmount() {
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        // Types 1 and 4 add and type 3 subtracts. Example: 200 and 50 less 30 give 220, and
        // receivable 1000 leaves 780 unreceived.
        BigDecimal sumUsedAmount = recEntryColl.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type"))
                    || "4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        // sumreceivableamount must hold a value; it is read through its text.
        BigDecimal sumReceivableAmount = new BigDecimal(getValue("sumreceivableamount").toString());
        setValue("sumrecamount", sumUsedAmount);
        setValue("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    /**
     * 根据单据金额与可用余额设置提示信息
     * @param rowIndex 收款明细行索引
     */
    private void setTipMsgByBillAmount(int rowIndex) {
        BigDecimal billAmount = (BigDecimal) getValue("billamount", rowIndex);
        String tipMsg = "";
        // Nothing happens on a zero bill or on a row already marked enough.
        if (billAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        boolean isEnough = getBooleanValue("isenough", rowIndex);
        if (isEnough) {
            return;
        }
        BigDecimal availableBalanceAmount = (BigDecimal) getValue("availablebalance", rowIndex);
        // Example: bill 500 and available 320 leave 180, so a type C account is told at least
        // 180.00 more is needed and its used amount is cleared.
        if (availableBalanceAmount.compareTo(billAmount) >= 0) {
            tipMsg = "余额充足";
            setValue("usedamount", billAmount, rowIndex);
            setValue("isenough", Boolean.TRUE, rowIndex);
        } else {
            String accountType = DynamicObjectUtils.getString(getF7Value("accounttype", rowIndex), "accounttype");
            if ("C".equals(accountType)) {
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
        // Header keys reprice every row; row keys reprice only that row.
        switch (key) {
            case "orderchannelid":
            case "settlecurrencyid":
            case "orderdate":
            case "pricetypeid":
                DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
                int entryCount = itemEntryColl.size();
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
        // Rows without an item or with a parent are skipped, as are priced promotion rows; gifts
        // only get standardprice.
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
            // qty 0 is priced as 1.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                qty = BigDecimal.ONE;
            }
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate
                    , BigDecimal.ZERO, BigDecimal.ZERO);
            if (isPresent) {
                setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
                return;
            }
            setValue("lowestprice", priceFetchResult.getLowestPrice(), rowIndex);
            // Discounts are cleared before the new ones are written.
            setValue("pricediscount", null, rowIndex);
            setValue("oldpricediscount", null, rowIndex);
            model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
            model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
            model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);
            // 根据政策、销售子商品设置价格
            setTaxPriceByPolicy(priceFetchResult, rowIndex, itemList.size());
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
        // Children are found by this row's own pk.
        long combineParentId = getCombineParentId(rowIndex);
        if (combineParentId > 0) {
            BigDecimal priceDiscount = (BigDecimal) getValue("pricediscount", rowIndex);
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(
                    entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // Children are sorted by taxprice ascending, and the last one takes the remainder.
            // Example: discount 30 over children worth 10 and 20 gives 10 and 20; a subitemqty of
            // 2 on the second gives 10 per unit.
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                if (count == subEntryDynObjList.size()) {// 最后一行取剩余的优惠，避免尾差
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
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
        // Shares are by taxprice × qty. Example: parent amount 9 and children of 30 and 60 give
        // the first 9 × 30 / 90 = 3, which is then divided by subitemqty.
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("qty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subTaxAmount = ((BigDecimal) getValue("taxprice", index)).multiply((BigDecimal) getValue("qty", index));
        BigDecimal subItemQty = (BigDecimal) getValue("subitemqty", index);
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
        // Shares are by taxprice × subitemqty to 10 places; 0 when the children total 0.
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(subItemQty);
        return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * 根据政策设置价格，优先级：政策-》标准售价
     *
     * @param result     价格获取结果
     */
    private void setTaxPriceByPolicy(PriceFetchResult result, int rowIndex, int entryCount){
        DynamicObjectCollection itemList = getModel().getEntryEntity("itementry");
        DynamicObject entryInfo = itemList.get(rowIndex);
        // The policy price wins when non-zero, else the item price; sub-item lists also set the
        // child prices.
        if (entryInfo == null) {
            return;
        }
        if (CommonUtils.isNull(result.getPolicySubItem())
                && CommonUtils.isNull(result.getSaleSubItem()) ){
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
        // Only rows after the parent with its pk as combineparentid are repriced.
        int count = entryCount - rowIndex;
        for(int i = 1; i < count; i++){
            index = rowIndex + i;
            DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", index);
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
        // Policy sub-items take precedence; the last match wins, and 0 remains when none match.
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

        // Customer is the price channel and owner the sale channel; supply relation B selects
        // SUPPLY_CHANNEL. qty 0 becomes 1, and policy and item-assist ids are 0.
        Date date = getValue("orderdate") == null ? null : (Date) getValue("orderdate");
        long itemPK = 0;
        long unitPK = 0;
        long auxptyid = 0L;
        long storeTypeId = 0L;
        long businessType = 0L;
        long itemSaleAttr = 0L;
        DynamicObjectCollection itemList = getModel().getEntryEntity("itementry");
        DynamicObject itemEntryDynObj = itemList.get(rowIndex);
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
        // Out-of-range rows, rows without an item or with a parent, and priced promotion rows are
        // skipped.
        DynamicObject itemEntryDynObj = (rowIndex >= 0 && rowIndex < entryColl.size()) ? entryColl.get(rowIndex) : null;
        if(itemEntryDynObj == null){
            return;
        }
        long itemId = itemEntryDynObj.getLong("itemid_id");
        long parentEntryId = itemEntryDynObj.getLong("combineparentid");
        parentEntryId = (Long) getValue("combineparentid", rowIndex);
        if(itemId == 0 || parentEntryId > 0) {
            return;
        }
        boolean isPresent = itemEntryDynObj.getBoolean("ispresent");
        boolean isPromotionEntry = itemEntryDynObj.getBoolean("ispromotion");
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
            boolean isPricedAlone = itemEntryDynObj.getBoolean("ispresent")
                    || itemEntryDynObj.getBoolean("ispromotion")
                    || itemEntryDynObj.getLong("combineparentid") > 0
                    || priceParam.getItemId() != DynamicObjectUtils.getPkValue(itemEntryDynObj, "itemid");
            if(!isPricedAlone) {
                for (DynamicObject entryDynObj : entryColl) {
                    int index = entryDynObj.getInt("seq") - 1;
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

    /**
     * 根据取价结果设置含税单价、折扣率
     * @param priceFetchResult 价格信息对象
     * @param rowIndex 行号
     * @param entryCount 分录行数
     */
    public void setTaxPriceByPriceFetchResult(PriceFetchResult priceFetchResult, int rowIndex, int entryCount) {
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrencyid");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");
        DynamicObject item = (rowIndex >= 0 && rowIndex < itemList.size()) ? itemList.get(rowIndex) : null;
        if (item == null) {
            return;
        }
        boolean isPresent = item.getBoolean("ispresent");      //是否赠品
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);   
        // 先清空折扣率
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null, rowIndex);
        // Gifts get the fetched price as standardprice, and zero lowest and tax price.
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
        setTaxPriceByPolicy(priceFetchResult, rowIndex, entryCount);
        // Children's discounts are updated before itemamt is recalculated.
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
        DynamicObject item = (rowIndex >= 0 && rowIndex < entryColl.size()) ? entryColl.get(rowIndex) : null;
        if (item == null) {
            return;
        }
        long entryId = item.getLong("id");
        // Rows without a pk have no children to update.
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
                // The listed fields are copied to each child after the row.
                int index = 1;
                int count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = entryColl.get(index);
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
                    DynamicObject entryDynObj = entryColl.get(index);
                    if (entryDynObj != null && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        BigDecimal taxPrice = item.getBigDecimal("taxprice");
                        BigDecimal pricePercent = entryDynObj.getBigDecimal("pricepercent");
                        BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                        // Example: parent 200, pricepercent 30 and subitemqty 2 give 200 × 0.3 / 2
                        // = 30.
                        BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO 
                                : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED))
                                          .divide(subItemQty, amountPrecision, BigDecimal.ROUND_HALF_UP);
                        this.setValue("taxprice", subTaxPrice, index);
                    }
                }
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
        // Rows with a used amount above 0 and an account other than the excluded one become
        // payment rows; all old payment rows are deleted first.
        List<DynamicObject> recFilteredEntryEntity = recEntryEntity.stream().filter(k -> k.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) > 0).filter(k -> ((Long)k.getDynamicObject("accounttype").getPkValue()).longValue() != 1176015964144286720L).collect(Collectors.toList());
        this.getModel().deleteEntryData("paymententryentity");
        if (recFilteredEntryEntity.size() > 0) {
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("paymententryentity", recFilteredEntryEntity.size());
            int index = 0;
            for (DynamicObject dynamicObject : recFilteredEntryEntity)
            {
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
        // Bill amounts first, which blank used amounts, then lock states, then balances and tips,
        // which may fill the used amount again.
        this.setUseAmountByRecEntity();                                     // 设置使用金额
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        // 逐行设置付款信息行的可用状态
        for (DynamicObject recEntryDynObj : recEntityColl) {
            this.setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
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
        // Both the sale org parameter and the item's flag must be set.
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
            // Line types whose account supports items lock that row's line type; other rows unlock
            // it.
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
        // Which price field is cleared depends on istax: taxprice with it, price without.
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
        // Gifts get the fixed line type, other rows the default.
        long orderLineType = isPresent ? 1275450424601722880L : this.getOrderlinetypeId();    // 取默认订单行类型
        this.setValue("orderlinetypeid", orderLineType, rowIndex);
    }
    
    /**
     * 当null值时自动转换成0
     * @param value 需要取值的字段
     * @return 转换后的值
     */
    protected BigDecimal getNullToZero(Object value) {
        if (value == null) {
            // A non-BigDecimal value throws ClassCastException.
            return BigDecimal.ZERO;
        }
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
        // Each JSON entry is matched to a promotion row by promotionentryid, and both the object
        // and the page field are updated.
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
        // Unselected selectable gifts are deleted and flagged off, so the group check below sees
        // them as gone.
        for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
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
            // A group whose gifts are all gone loses every row. Example: a group with a condition
            // row and one unselected gift deletes both; with a chosen gift kept, only the
            // unselected one goes.
            if (promotionGroupNoSet.contains(entry.getKey())) {
                List<DynamicObject> promotionDynObjList = entry.getValue();
                List<DynamicObject> presentDynObjList = promotionDynObjList.stream()
                                                                           .filter(obj -> obj.getBoolean("promotionispresent"))
                                                                           .collect(Collectors.toList());
                if (CommonUtils.isNull(presentDynObjList)) {
                    for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
                        deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                    }
                }
            }
        }
        if (!CommonUtils.isNull(deleteIndexSet)) {
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
            promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
            // seq is renumbered from 1 after the deletion.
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
        // Example: policy 11, group 22 and result seq 1 give 11_22_1.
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
        // An empty reference becomes 0.
        long id = entryF7PKValue == null ? 0 : (long) entryF7PKValue;
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, fieldName, id);
    }
    
    /**
     * 获取订单商品信息中当前行ID
     * @param rowIndex 行号
     * @return 订单商品行的ID
     */
    private long getCombineParentId(int rowIndex) {
        // Returns the row's own pk, which its children store in combineparentid.
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        // ID
        return DynamicObjectUtils.getPkValue(itemEntryDynObj);
    }
    
    /**
     * 设置子项折扣率：按子项分摊主项折扣率
     * @param entryColl 订单商品集合
     * @param combineParentId 组合主项ID
     * @param rowIndex 行号
     */
    private  void setSubItemPriceDiscount(DynamicObjectCollection entryColl, long combineParentId,  int rowIndex) {
        if (combineParentId > 0) {
            // Like the single-row variant, but reads subitemqty from the row object and leaves
            // oldpricediscount and standardprice alone.
            DynamicObject item = entryColl.get(rowIndex);
            if (item == null) {
                return;
            }
            BigDecimal priceDiscount = item.getBigDecimal("pricediscount");
            // 子项折扣率累计值
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
                                     .collect(Collectors.toList());
            int count = 1;
            // 将套装子项按含税单价从小到大进行排序
            subEntryDynObjList = subEntryDynObjList.stream()
                                                   .sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice")))
                                                   .collect(Collectors.toList());
            for (DynamicObject entryDynObj: subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                if (count == subEntryDynObjList.size()) {
                    // 如果是最后一行，则计算出来的的折扣率=主项折扣率-子项折扣率累计
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    // 否则按子项分摊计算
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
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
            DynamicObject item = entryColl.get(rowIndex);
            if (item == null) {
                return;
            }
            BigDecimal promotionDiscount = item.getBigDecimal("promotiondiscount");
            // 子项促销折扣累计值
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            int amountPrecision = getAmtPrecision();
            // Children are taken in row order; all but the last get a share from getSubItemAmount,
            // and the last gets the remainder.
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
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
        // Applies only when promotions are applied and the change is not an automatic edit.
        boolean autoCancel = this.getBooleanValue("autoedititementry");
        Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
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
                    // Values are kept as text: plain fields by toString, dates as yyyy-MM-dd
                    // HH:mm:ss, reference fields by pk.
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
            // The custom value joins field, row, old and new with underscores; autoedititementry
            // is set so the undo does not prompt again.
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

    private void showCancelmatchPromotionConfirm(String customValue) {

        // The custom value comes back to confirmCallBack through the confirm's custom value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",

                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
    }

    private void setItemEntityFieldVisible() {
        if (!isView()) {
            // The promotion panel is visible only where the sale org enables promotion.
            boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(getSaleOrgId());
            this.getView().setVisible(isOpenPromotion, new String[] {"promotion_execute_flex"});
        }
    }

    /**
     * 查询渠道的车辆
     */
    private Map<Long, List<Long>> queryVehicle(long orderChannelId)
    {
        // Audited, enabled vehicles linked to the channel, grouped by channel id.
        QFilter qFilter = new QFilter("channelentryentity.channelid", "=", orderChannelId)
                .and("status", "=", "C")
                .and("enable", "=", EnableStatusEnum.ENABLE.getValue());

        // 车辆状态-已审核"C", 车辆是否启用-是
        DynamicObjectCollection resultCol = QueryServiceHelper.query("ocdbd_vehicle",
                "id,channelentryentity.channelid", qFilter.toArray());
        if (!CollectionUtils.isEmpty(resultCol)) {
            return resultCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong("channelentryentity.channelid"),
                Collectors.mapping(r -> r.getLong("id"), Collectors.toList())
            ));
        }
        return new HashMap<>(0);
    }

    private DLock createDLock()
    {
        return DLock.create(DLOCKKEY + getView().getPageId(), "全渠道云移动端订单提交分布式锁");
    }

    private String getNewUuid() {

        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // From the list, the source order's uuid is reused when found; otherwise a new global id
        // is returned.
        if (OCDMA_SALEORDER_LIST.equals(parentFormId)) {
            long orderId = (long)this.getParameter("orderId");
            QFilter filter = new QFilter("id", "=", orderId);
            DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorder", "uuid", filter.toArray());
            if (data != null) {
                return data.getString("uuid");
            }
        }
        return Long.toString(DB.genGlobalLongId());
    }

    private long getOrderlinetypeId() {
        long saleChannelId = (long)getModel().getValue("salechannelid_id");
        // A sale channel gives the fixed line type id; without one the inherited default applies.
        if(saleChannelId != 0L){
            return 1275450144497713152L;
        }
        return super.getDefaultOrderlinetypeId();
    }
    private void addItemStatusQFilter(List<QFilter> filters, long saleOrgId, long saleChannelId, long orderChannelId){
        boolean isFromOcsaa = this.getIsFromOCSAA();
        QFilter filter = null;
        if(isFromOcsaa){
            // Status code 3 for ocsaa chains and 1 otherwise; nothing is added when the helper
            // returns null.
            filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId,orderChannelId,filter,"3");
        }else{
            filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId,orderChannelId,filter,"1");
        }
        if(filter != null){
            filters.add(filter);
        }
    }

    private boolean getIsFromOCSAA(){
        return sourceapply_ocsaa.equals(getSourceApp(this.getView()));
    }
    /**
     * 设置是否参加促销
     */
    private void setIsJoinPromotionByPromotionEntry()
    {
        DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Processed promotion rows mark the entries they point to as joining promotion.
        Set<Long> orderEntryIdSet = promotionEntryColl.stream()
                .filter(obj -> "1".equals(obj.getString("processstatus")))
                .map(obj -> obj.getLong("orderentryid"))
                .collect(Collectors.toSet());

        for (DynamicObject itemEntryObj : itemEntryColl)
        {
            long entryId = itemEntryObj.getLong("id");
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            this.setValue("isjoinpromotion", orderEntryIdSet.contains(entryId), rowIndex);
        }
    }

    /**
     * 根据行重算实付金额
     */
    private void setItemAmount(int rowIndex)
    {
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);
        if (itemEntry != null) {
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
            BigDecimal actualTaxPrice = DynamicObjectUtils.getBigDecimal(itemEntry, "actualtaxprice");
            // Example: qty 3 at 12.5 gives 37.5, with no rounding here.
            this.setValue("itemamt", qty.multiply(actualTaxPrice), rowIndex);
        }
    }

    private void callAfterModifyOrder(ISaleOrderMoblie p) {
        // Each registered extension runs through callAfter with the model and the order field as
        // they stand.
        p.afterModifyOrder(this.getModel(), this.order);
    }

    private void callAfterInitBaseData(ISaleOrderMoblie p) {
        p.afterInitBaseData(this.getModel());
    }

    private void callBeforeSaveOrder(ISaleOrderMoblie p) {
        p.beforeSaveOrder(this.getModel(), this.order);
    }

}
