package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.common.MobDataMutexHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * 销售订单单据插件（手机端）
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class, "occ.ocdma.ocdma_saleorder_add.ext", null);
    DynamicObject order = null; // 编辑订单时，订单数据

    /**
     * 设置商品分录字段信息
     *
     * @param rowIndex
     */
    private void setItemEntityFieldInfo(int rowIndex) {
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

        // An empty itemid leaves every id at 0, so material, unit and auxunit are cleared. Only
        // materialid fires its change event.
        setValue("materialid", materialId, rowIndex, true);
        setValue("unit", unitId, rowIndex, false);

        // 设置单位名称
        Object objUnit = getValue("unit", rowIndex);
        if (objUnit != null) {
            DynamicObject unit = (DynamicObject) objUnit;
            setValue("unitname", DynamicObjectUtils.getString(unit, "name"), rowIndex, false);
        }

        if (SysParamsUtil.getIsAuxUnitOrder()) {
            setValue("auxunit", auxUnitId, rowIndex, false);
        }
        setTaxrateTable(rowIndex, materialId);

        // 是否启用辅助属性选择
        DynamicObject material = (DynamicObject) getValue("materialid", rowIndex);
        if (material != null) {
            String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
            boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material, "isuseauxpty");
            // This is true whenever the parameter is not "A". With "A", it also needs the material
            // to use auxiliary properties. The flag is only ever set to true here, never cleared.
            boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A"))
                    || (!StringUtils.equals(multiUnitOrder, "A"));
            if (isOpenSelectAuxpty) {
                setValue("isuseauxpty", Boolean.valueOf(true), rowIndex);
            }
        }

        this.triggerChangeEvent = true;

    }

    /**
     * 清空商品分录字段信息
     *
     * @param rowIndex
     */
    private void clearItemData(int rowIndex) {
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
        // 0 means no material is selected; skip the database load.
        if (materialId == 0) {
            return;
        }
        // 数据库获取商品对象
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
        if (material != null) {
            // 获取商品的税率
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            // A material without a tax rate leaves the row's existing tax rate fields unchanged.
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

        // Only rows with no combination, or combination rows that have a combineparentid, are
        // counted; a combination row without a parent is left out of the totals.
        List<DynamicObject> itemEntryList = itemList.stream().filter(r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id") != 0 && r.getLong("combineparentid") != 0)).collect(Collectors.toList());
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAuxQty = BigDecimal.ZERO;
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            for (DynamicObject item : itemEntryList) {
                totalQty = totalQty.add(item.getBigDecimal("qty"));
                // auxqty is added only when the entry type defines it; otherwise the auxiliary
                // total stays zero.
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

        List<DynamicObject> itemEntryList = itemList.stream()
                .filter(r -> r.getLong("combinationid_id") == 0 ||
                        (r.getLong("combinationid_id") != 0 && r.getLong("combineparentid") != 0))
                .collect(Collectors.toList());

        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            // 商品分录条数计算
            model.setValue("entrycount", Integer.valueOf(itemEntryList.size()));

            // calcTotalQty applies the same row filter again, so entrycount and the totals always
            // refer to the same rows. Keep both filters the same.
            Map<String, BigDecimal> totalMap = calcTotalQty();
            BigDecimal totalQty = totalMap.get("qty");
            BigDecimal totalAuxQty = totalMap.get("auxqty");
            // Written as plain text without trailing zeros: 12.500 becomes "12.5", and 10.00
            // becomes "10" rather than "1E+1".
            model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());

            //订单合计辅助数量
            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty"))
                model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
        } else {
            // With no counted rows, the count and the totals are reset to 0 rather than left at
            // their previous values.
            model.setValue("entrycount", Integer.valueOf(0));
            model.setValue("totalqty", Integer.valueOf(0));
            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty"))
                model.setValue("totalauxqty", Integer.valueOf(0));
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
            // Callers treat null as "validation failed" and stop without saving.
            return null;
        }

        // 获取订单
        getOrder();

        // 编辑订单，订单非暂存状态，则不允许提交
        if (this.order != null && !Status.SAVED.toString().equals(this.order.getString("billstatus"))) {
            throw new KDBizException("只有暂存状态才允许提交");
        }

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
        // Unreceived amount = receivable - received, e.g. 1000 - 300 = 700.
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
        DLock dLock = null;
        try {
            dLock = createDLock();
            // If the lock cannot be taken within 60 seconds, report a 5-second wait instead of
            // blocking the submit path any longer.
            if (!dLock.tryLock(60000L)) {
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
            long t = (Long.parseLong(submitTime) - currentTime) / 1000L;
            // Integer division truncates, so a wait under one second would come out as 0 and let
            // the caller submit; report at least 1. Example: stored 10000, now 9400 gives 600 /
            // 1000 = 0, so 1 is returned.
            return t == 0 ? 1L : t;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure while reading or writing the cache is treated as busy, so the submit is
            // refused rather than possibly duplicated.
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
        // A value above 0 is the number of seconds the user must still wait; 0 means this call now
        // holds the submit window.
        long sumbitTime = getSubmitTime();
        if (sumbitTime > 0) {
            getView().showErrorNotification(MessageFormat.format("订单正在提交中，请{0}秒后再提交", sumbitTime));
            return;
        }
        //暂存
        saveOrder(true);
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);

        // 检查订单营销
        boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
        if (isOpenAutoPromotion && isOpenPromotion) {
            // When matching opens a window, submission stops here and continues from the
            // "matchPromotion" confirm callback.
            boolean isShowWindow = matchPromotion(false);
            if (isShowWindow) {
                return;
            }
        }

        submit();

        // 下次提交时间置为0，即立即提交
        getPageCache().put("nextsubmittime", "0");
    }

    /**
     * 暂存订单
     */
    private void saveOrder(boolean ignoreAutoPromotion) {
        MobDataMutexHelper.checkMobDataMutex(getView(), true);
        order = buildSaleOrder();
        // Validation failed; this.order is now null as well, so nothing is saved.
        if (order == null) {
            return;
        }

        // 编辑订单时，订单商品子分录信息删除
        if (isEdit()) {
            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
            if (itemEntry != null) {
                for (DynamicObject item : itemEntry) {
                    item.getDynamicObjectCollection("subentryentity").clear();
                }
            }
        }

        pluginProxy.callAfter(p -> _lambda$saveOrder$11(p));

        // 暂存订单
        OperateOption saveOption = CommonUtils.getMutexOperateOption();
        saveOption.setVariableValue("isStrict", String.valueOf(false));

        // 订单id
        long orderId = order.getLong("id");
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // 如果是新增，并且新增时，父页面不是订单列表页面，则强制uuid
        if (isAddNew() && orderId == 0 && !"ocdma_saleorder_list".equals(parentFormId)) {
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
        // A single order is saved, so the first success id is its id. The saved order is then
        // reloaded and locked by bill number.
        orderId = Long.parseLong(result.getSuccessPkIds().get(0).toString());
        getModel().setValue("id", orderId);
        order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        String billNo = order.getString("billno");
        super.createDataMutex("ocbsoc_saleorder", billNo, orderId + "", false);
        DynamicObjectCollection orderItemEntryEntity = order.getDynamicObjectCollection("itementry");
        if (orderItemEntryEntity != null && !orderItemEntryEntity.isEmpty()) {
            // Entry ids are written back by position, which assumes the saved rows keep the same
            // order as the page rows.
            for (int i = 0; i < orderItemEntryEntity.size(); i++) {
                DynamicObject itemEntry = (DynamicObject) orderItemEntryEntity.get(i);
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
        String fromPage = kd.occ.ocbase.common.util.StringUtils.isNotNull(cartIds) ? "ocdma_cart" : "ocdma_saleorder_list";
        boolean isSuccess = false;
        try {
            OperationResult result = null;
            // The presubmit operation is used instead of submit whenever the page cache holds an
            // enablepresubmit entry.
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
                if (fromPage.equals("ocdma_cart")) {
                    // Cart items are removed only after a successful submit that started from the
                    // cart.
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
        } finally {
            // This runs on both a failed result and an exception. A new order saved just before is
            // deleted, the page id is reset to 0, and the unique-record rows carrying this page's
            // uuid are removed.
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
        if (result.isSuccess())
            return;
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        // Top-level errors take precedence; validation details are not shown when any are present.
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<String>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            getView().showErrorNotification(String.join((CharSequence) ",", allErrorMessageList));
            return;
        }
        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        List<String> fatalErrorMessageList = new ArrayList<String>(1);
        List<String> errorMessageList = new ArrayList<String>(1);
        List<String> warningMessageList = new ArrayList<String>(1);
        for (ValidateResult validation : validResultList) {
            List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                ErrorLevel errorLevel = errorInfo.getLevel();
                // Error levels other than these three are ignored.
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
        // Only the most severe group is shown. Warnings turn into an OK/Cancel confirm only when
        // submitting; on save, only the result message, if any, is shown.
        if (!fatalErrorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join((CharSequence) ",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join((CharSequence) ",", errorMessageList));
        } else if (!warningMessageList.isEmpty() && isSubmit) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
            String message = MessageFormat.format("{0} - {1}", result.getMessage(), String.join((CharSequence) ",", warningMessageList));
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
                    DynamicObject newOrder = buildSaleOrder();
                    if (newOrder == null) {
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    // The order is rebuilt and submitted again with warnings suppressed, after the
                    // user accepted them.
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
                    cancelMatchPromotion();
                    // 暂存订单
                    saveOrder(true);
                    matchPromotion(true);
                }
                break;
            case "close":
                // 关闭当前页面的回调函数，删除订单数据
                if (isYes) {
                    // Yes deletes the order and closes the page; No keeps the order and opens the
                    // order list.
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
                if (isYes) {
                    cancelMatchPromotion();
                }
                // 自定义参数格式：字段_行号_旧值_新值
                String customVaule = e.getCustomVaule();
                if (kd.occ.ocbase.common.util.StringUtils.isNotEmpty(customVaule)) {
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
                    // The row may have been removed in the meantime, so the index is clamped to
                    // the last row.
                    if (editRowIndex >= size) {
                        editRowIndex = size - 1;
                    }
                    // The change event fires only when the new value is kept.
                    setValue(keyStr, kd.occ.ocbase.common.util.StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
                }
                setValue("autoedititementry", false);
                // Falls through to default, which only breaks.
                calcOrderData();
            default: {
                break;
            }
        }
    }
}
