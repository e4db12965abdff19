/*
 * Backs a mobile edit form for a stock transfer bill whose fields are a working copy of the stored
 * ococic_transbill record. A new form takes its header from the caller's channel, while view and
 * edit copy the stored bill into the form. Field changes ripple through header and rows, and rows
 * come from an item picker, a serial picker or scanned codes that join a matching row or open a
 * new one. Each row keeps its serials in mulserialnumber as a JSON object of number to id. After a
 * successful save, submit or trans operation, saveBill rebuilds the stored bill from the form,
 * then submit, audit and confirmpush run as needed.
 */
package kd.occ.ocdma.formplugin.transbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * Relies on inherited helpers such as setValue, getValue, getF7Value, getRowInfo,
 * getCurrentRowIndex and the triggerChangeEvent flag, and implements the F7 and row click listener
 * interfaces itself so beforeF7Select and entryRowClick receive the events registered below.
 */
public class TransBillEditPlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 选择商品
     */
    private static final String btnselectitem = "btnselectitem";

    /**
     * 选择序列号
     */
    private static final String btnselectsn = "btnselectsn";

    /**
     * 扫码
     */
    private static final String op_scanqrcode = "scanqrcode";

    /**
     * 数量+1
     */
    private static final String op_add = "add";

    /**
     * 数量-1
     */
    private static final String op_reduce = "reduce";

    /**
     * 保存按钮
     */
    private static final String op_save = "save";

    /**
     * 单据调拨
     */
    private static final String op_trans = "trans";

    /**
     * 更多
     */
    private static final String btnmore = "btnmore";

    /**
     * 是否为微信登录
     */
    private static final String ISWX = "iswx";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // In view mode only btnmore is wired, so the quantity, picker, save and transfer buttons
        // raise no click in this plugin, while the row details popup can still be opened.
        if (!isView())
            addClickListeners(btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_trans);
        addClickListeners(btnmore);

        // Row clicks on itementry reach entryRowClick, which refreshes the serial number display
        // for the clicked row.
        addRowClickListener(this, "itementry");

        // Each key listed here is routed to beforeF7Select; a lookup field left out of this list
        // opens without the channel, warehouse or item filters built there.
        addF7Listener(this, "outchannelid", "outwarehouseid_h", "outwarehouseid", "inchannelid",
                "inwarehouseid_h", "inwarehouseid", "saleorgid", "itemid", "billtypeid", "unit", "outlocationid",
                "inlocationid");
    }

    /**
     * 创建数据包完成后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Keeps the show status as a string in the page cache under operationStatus for code that
        // reads the cache later.
        getPageCache().put("operationStatus", getView().getFormShowParameter().getStatus().toString());

        // View and edit both load the stored bill by the billid parameter and copy it into the
        // form.
        if (isView() || isEdit()) {//编辑

            Object billid = getParameter("billid");
            // Putting the stored id into the form's id field makes saveBill later load and update
            // this bill, since saveBill only creates a new record when the id is zero.
            getModel().setValue("id", billid);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid,
                    "ococic_transbill");
            viewOrder(bill);
        } else {
            if (isAddNew()) {//新增

                // Only a new bill gets default header values; view and edit keep what the stored
                // bill holds.
                initNewBillHead();
            }
        }

        // The flag is derived from the request's user agent and written to iswx so the form can
        // tell which client opened it.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            this.setValue(ISWX, true);//此字段确定是否为微信端

        }
    }

    /**
     * 查看已存在的单据
     *
     * @param bill
     */
    private void viewOrder(DynamicObject bill) {

        // The header is copied before any rows exist, so when the channel changes reach
        // propertyChanged its per-row loops find no rows to overwrite.
        setValue("billno", bill.get("billno"));
        setValue("bizdate", bill.get("bizdate"));
        setValue("billtypeid", bill.get("billtypeid"));
        setValue("billtypedata", bill.get("billtypedata"));
        setValue("transbilltype", bill.get("transbilltype"));
        setValue("transmode", bill.get("transmode"));
        setValue("outchannelid", bill.get("outchannelid"));
        setValue("outwarehouseid_h", bill.get("outwarehouseid_h"));
        setValue("inchannelid", bill.get("inchannelid"));
        setValue("inwarehouseid_h", bill.get("inwarehouseid_h"));
        setValue("settleorgid", bill.get("settleorgid"));
        setValue("saleorgid", bill.get("saleorgid"));
        setValue("transbillchannelid", bill.get("transbillchannelid"));
        setValue("transbilldriver", bill.get("transbilldriver"));
        setValue("settlecurrencyid", bill.get("settlecurrencyid"));
        setValue("basecurrencyid", bill.get("basecurrencyid"));
        setValue("exchangeratetable", bill.get("exchangeratetable"));
        setValue("exchangerate", bill.get("exchangerate"));
        setValue("exratedate", bill.get("exratedate"));
        setValue("billstatus", bill.get("billstatus"));

        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("itementry");
        // A stored bill without rows stops here, leaving the serial number display untouched.
        if (CollectionUtils.isEmpty(billEntry))
            return;
        // The returned indexes line up with the stored rows, so rowIndexes[i] is the form row for
        // billEntry.get(i).
        int[] rowIndexes = getModel().batchCreateNewEntryRow("itementry", billEntry.size());

        for (int i = 0; i < billEntry.size(); i++) {

            DynamicObject entry = billEntry.get(i);
            int rowIndex = rowIndexes[i];

            // itemid is set before the unit, material and quantity fields, so any defaults derived
            // from the item when the change is handled are then replaced by the stored values on
            // the following lines.
            setValue("itemid", entry.get("itemid"), rowIndex);
            setValue("materialid", entry.get("materialid"), rowIndex);
            setValue("approveqty", entry.getBigDecimal("approveqty"), rowIndex);
            setValue("unit", entry.get("unit"), rowIndex);
            // The stored base quantity is copied after approveqty, so it wins over any base
            // quantity recomputed from the quantity change.
            setValue("approvebaseqty", entry.getBigDecimal("approvebaseqty"), rowIndex);
            setValue("baseunit", entry.get("baseunit"), rowIndex);
            setValue("serialqty", entry.getBigDecimal("serialqty"), rowIndex);
            setValue("serialunitid", entry.get("serialunitid"), rowIndex);
            setValue("auxptyid", entry.get("auxptyid"), rowIndex);
            setValue("assistunitid", entry.get("assistunitid"), rowIndex);
            setValue("outwarehouseid", entry.get("outwarehouseid"), rowIndex);
            setValue("outlocationid", entry.get("outlocationid"), rowIndex);
            setValue("outstockstatusid", entry.get("outstockstatusid"), rowIndex);
            setValue("outstocktypeid", entry.get("outstocktypeid"), rowIndex);
            setValue("outownerid", entry.get("outownerid"), rowIndex);
            setValue("outownertype", entry.get("outownertype"), rowIndex);
            setValue("outkeeperid", entry.get("outkeeperid"), rowIndex);
            setValue("outkeepertype", entry.get("outkeepertype"), rowIndex);
            setValue("outprojectid", entry.get("outprojectid"), rowIndex);
            setValue("inwarehouseid", entry.get("inwarehouseid"), rowIndex);
            setValue("inlocationid", entry.get("inlocationid"), rowIndex);

            setValue("instockstatus", entry.get("instockstatus"), rowIndex);
            setValue("instocktype", entry.get("instocktype"), rowIndex);
            setValue("inownerid", entry.get("inownerid"), rowIndex);
            setValue("inownertype", entry.get("inownertype"), rowIndex);
            setValue("inkeeperid", entry.get("inkeeperid"), rowIndex);
            setValue("inkeepertype", entry.get("inkeepertype"), rowIndex);
            setValue("inprojectid", entry.get("inprojectid"), rowIndex);

            setValue("lotnumber", entry.get("lotnumber"), rowIndex);
            setValue("lotid", entry.get("lotid"), rowIndex);
            setValue("productdate", entry.get("productdate"), rowIndex);
            setValue("expiredate", entry.get("expiredate"), rowIndex);

            // The thumbnail is not stored on the bill row; it is read from the item record now
            // referenced by the row.
            DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
            if (itemDynObj != null) {
                setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
            }

            setValue("srcbillentity", entry.get("srcbillentity"), rowIndex);
            setValue("srcbillnumber", entry.get("srcbillnumber"), rowIndex);
            setValue("srcbillentryseq", entry.get("srcbillentryseq"), rowIndex);
            setValue("srcbillentryid", entry.get("srcbillentryid"), rowIndex);
            setValue("srcbillid", entry.get("srcbillid"), rowIndex);

            setValue("corebillentity", entry.get("corebillentity"), rowIndex);
            setValue("corebillnumber", entry.get("corebillnumber"), rowIndex);
            setValue("corebillentryseq", entry.get("corebillentryseq"), rowIndex);
            setValue("corebillid", entry.get("corebillid"), rowIndex);
            setValue("corebillentryid", entry.get("corebillentryid"), rowIndex);

            setValue("taxprice", entry.get("taxprice"), rowIndex);

            setValue("taxrateid", entry.get("taxrateid"), rowIndex);
            setValue("taxrate", entry.get("taxrate"), rowIndex);
            setValue("price", entry.get("price"), rowIndex);
            setValue("discount", entry.get("discount"), rowIndex);
            setValue("discounttype", entry.get("discounttype"), rowIndex);
            setValue("discountamount", entry.get("discountamount"), rowIndex);
            setValue("taxamount", entry.get("taxamount"), rowIndex);
            setValue("joinoutbaseqty", entry.get("joinoutbaseqty"), rowIndex);
            setValue("joininbaseqty", entry.get("joininbaseqty"), rowIndex);
            setValue("totaloutbaseqty", entry.get("totaloutbaseqty"), rowIndex);
            setValue("totalinbaseqty", entry.get("totalinbaseqty"), rowIndex);

            // Serial numbers are held in a sub-entry per row and are flattened here into the JSON
            // map the form uses.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            if (!CollectionUtils.isEmpty(subEntryEntity)) {

                JSONObject snJson = new JSONObject();
                boolean isFirstRow = true;
                // Each sub-entry adds a number-to-id pair; a repeated serial number overwrites the
                // earlier pair, so the map can hold fewer entries than the sub-entry has. Example:
                // sub-entries (SN1, 11) and (SN2, 12) give {"SN1":11,"SN2":12} with serialnumber
                // SN1 and serialid 11.
                for (DynamicObject subEntry : subEntryEntity) {

                    String serialnumber = subEntry.getString("serialnumber");
                    Object serialid = subEntry.get("serialid_id");
                    snJson.put(serialnumber, serialid);
                    // Only the first sub-entry fills the row's single serialnumber and serialid
                    // fields; later ones live only in the map.
                    if (isFirstRow) {
                        setValue("serialnumber", serialnumber, rowIndex);//设置第一条序列号
                        setValue("serialid", serialid, rowIndex);
                        isFirstRow = false;
                    }

                }
                setValue("mulserialnumber", snJson, rowIndex);
                // Each row with serials overwrites the shared display field, so after loading it
                // shows the serials of the last such row.
                viewIndexSerialNumber(rowIndex);
            }
        }
    }

    /**
     * 行点击事件
     *
     * @param e
     */
    @Override
    public void entryRowClick(RowClickEvent e) {

        // The clicked row's serial numbers replace whatever the display showed before.
        int rowIndex = e.getRow();
        viewIndexSerialNumber(rowIndex);
    }

    /**
     * 删除行后事件
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        String entryName = e.getEntryProp().getName();
        switch (entryName) {

            case "itementry":
                // After a delete the display follows the row that is now current; a negative
                // index, as when no row is current, clears it.
                int rowIndex = getCurrentRowIndex("itementry");
                viewIndexSerialNumber(rowIndex);

                break;
        }
    }

    /**
     * 控件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // The current row is read once before the switch; only the quantity buttons use it, the
        // popups read the current row again themselves.
        int index = this.getModel().getEntryCurrentRowIndex("itementry");
        switch (key) {
            case op_add:
                addQty(index);
                break;
            case op_reduce:
                reduceQty(index);
                break;
            case btnselectitem:

                // Opens the item picker as a floating form; its result comes back in
                // closedCallBack under the btnselectitem action id as an array of item ids.
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> itemParams = new HashMap<>(2);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");
                // Item ids already on the rows are passed as preselected so the picker can mark
                // them.
                List<Long> selectedItemIds = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                itemParams.put("selected", selectedItemIds);//默认选中
                // Only items marketable for the header's sale org and out channel are offered, via
                // getItemFilter.
                List<Object> marketItemIds = getMarketItemIds();//适销商品
                itemParams.put("ids", marketItemIds);
                showParameter.setCustomParams(itemParams);
                showParameter.setCloseCallBack(new CloseCallBack(this, btnselectitem));
                getView().showForm(showParameter);
                break;
            case btnselectsn://查询序列号

                // Opens the serial picker for the current row with its item, unit, out channel,
                // quantity and current serial map; the chosen map returns in closedCallBack under
                // btnselectsn.
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId("ocdma_transbill_sn");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> snParams = new HashMap<>(5);
                DynamicObject rowEntry = getRowInfo("itementry", getCurrentRowIndex("itementry"));
                snParams.put("itemid", rowEntry.getLong("itemid_id"));
                snParams.put("unitid", rowEntry.getLong("unit_id"));
                DynamicObject outchannel = (DynamicObject) getValue("outchannelid");
                snParams.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                snParams.put("qty", rowEntry.getBigDecimal("approveqty"));
                snParams.put("mulserialnumber", rowEntry.get("mulserialnumber"));//序列号详情
                snParams.put("thumbnail", rowEntry.get("thumbnail"));//商品图片
                parameter.setCustomParams(snParams);
                parameter.setCloseCallBack(new CloseCallBack(this, btnselectsn));
                getView().showForm(parameter);

                break;
            case btnmore:
                // Opens the row details popup with the current row's stock position on both sides;
                // closedCallBack under btnmore reads the same keys back from the returned JSON.
                MobileFormShowParameter mParameter = new MobileFormShowParameter();
                mParameter.setFormId("ocdma_transbill_more");
                mParameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> moreParams = new HashMap<>(30);
                DynamicObject rowInfo = getRowInfo("itementry", getCurrentRowIndex("itementry"));
                // Reference fields are passed as primary key values (the *_id properties), not as
                // objects, so the popup receives plain ids.
                moreParams.put("outchannelid", DynamicObjectUtils.getPkValue((DynamicObject) getValue("outchannelid")));
                moreParams.put("inchannelid", DynamicObjectUtils.getPkValue((DynamicObject) getValue("inchannelid")));
                moreParams.put("itemid", rowInfo.getLong("itemid_id"));
                moreParams.put("materialid", rowInfo.getLong("materialid_id"));
                moreParams.put("unitid", rowInfo.getLong("unit_id"));
                moreParams.put("qty", rowInfo.getBigDecimal("approveqty"));
                moreParams.put("thumbnail", rowInfo.get("thumbnail"));//商品图片
                moreParams.put("auxptyid", rowInfo.get("auxptyid_id"));//辅助属性
                moreParams.put("lotnumber", rowInfo.get("lotnumber"));//lot
                moreParams.put("lotid", rowInfo.get("lotid_id"));
                moreParams.put("productdate", rowInfo.get("productdate"));
                moreParams.put("expiredate", rowInfo.get("expiredate"));
                moreParams.put("outwarehouseid", rowInfo.get("outwarehouseid_id"));
                moreParams.put("outlocationid", rowInfo.get("outlocationid_id"));
                moreParams.put("outstocktypeid", rowInfo.get("outstocktypeid_id"));
                moreParams.put("outstockstatusid", rowInfo.get("outstockstatusid_id"));
                moreParams.put("outownertype", rowInfo.get("outownertype"));
                moreParams.put("outownerid", rowInfo.get("outownerid_id"));
                moreParams.put("outkeepertype", rowInfo.get("outkeepertype"));
                moreParams.put("outkeeperid", rowInfo.get("outkeeperid_id"));
                moreParams.put("outprojectid", rowInfo.get("outprojectid_id"));
                moreParams.put("inwarehouseid", rowInfo.get("inwarehouseid_id"));
                moreParams.put("inlocationid", rowInfo.get("inlocationid_id"));
                moreParams.put("instocktype", rowInfo.get("instocktype_id"));
                moreParams.put("instockstatus", rowInfo.get("instockstatus_id"));
                moreParams.put("inownertype", rowInfo.get("inownertype"));
                moreParams.put("inownerid", rowInfo.get("inownerid_id"));
                moreParams.put("inkeepertype", rowInfo.get("inkeepertype"));
                moreParams.put("inkeeperid", rowInfo.get("inkeeperid_id"));
                moreParams.put("inprojectid", rowInfo.get("inprojectid_id"));
                moreParams.put("id", rowInfo.get("id"));
                mParameter.setCustomParams(moreParams);
                mParameter.setCloseCallBack(new CloseCallBack(this, btnmore));
                getView().showForm(mParameter);
                break;
        }
    }


    /**
     * F7过滤条件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Each case adds a filter to the lookup or cancels it with a tip when the field it depends
        // on is still empty.
        String key = e.getProperty().getName();
        switch (key) {
            case "billtypeid"://单据类型

                // Bill types are limited by getTransbillTypeQfilter, which drops types whose
                // transbilltype parameter is 2.
                F7Utils.addF7Filter(e, getTransbillTypeQfilter());
                break;
            case "outchannelid"://调出渠道

                // The out channel can only be one the current user is authorized for.
                F7Utils.addF7Filter(e, getCommonOwnerFilter());

                break;
            case "inchannelid": {//调入渠道

                // The in channel depends on the out channel, so without an out channel the lookup
                // is cancelled and a tip asks for one.
                if (isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                long outchannelid = DynamicObjectUtils.getPkValue(getF7Value("outchannelid"));

                Object transBillType = this.getValue("transbilltype");
                // With transbilltype 0 the in channel can only be the out channel itself;
                // setBillTransBillType keeps the in channel only for this type.
                if ("0".equals(transBillType)) {
                    QFilter qFilter = new QFilter("id", "=", outchannelid);
                    F7Utils.addF7Filter(e, qFilter);
                    break;
                }

                // Otherwise the choice is the authorized channels, the source channel and their
                // descendants, minus the out channel. Example: set {5, 8, 9} with out channel 8
                // offers 5 and 9.
                Set<Long> channelIdSet = getUnderChannelIds();
                channelIdSet.remove(outchannelid);
                QFilter qFilter = new QFilter("id", "in", channelIdSet);
                F7Utils.addF7Filter(e, qFilter);
            }
            break;
            case "unit": {//销售单位
                // The unit lookup needs the row's item; setUnitIdF7Select cancels when the item is
                // empty.
                int rowIndex = e.getRow();
                setUnitIdF7Select(e, rowIndex);
                break;
            }
            // Header and row warehouses share the filter: out warehouses must belong to the out
            // channel, and below, in warehouses to the in channel.
            case "outwarehouseid_h"://调拨出仓库

            case "outwarehouseid": {
                if (isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", DynamicObjectUtils.getPkValue(getF7Value("outchannelid"))));
                break;
            }
            case "inwarehouseid_h"://调拨入仓库

            case "inwarehouseid": {
                if (isNullInChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", DynamicObjectUtils.getPkValue(getF7Value("inchannelid"))));
                break;
            }
            case "outlocationid"://调出库位

            {
                // A location is filtered by the row's own out warehouse, so the row's warehouse
                // must be chosen first.
                int rowIndex = e.getRow();
                if (isNullOutWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", DynamicObjectUtils.getPkValue(getF7Value("outwarehouseid", rowIndex))));
            }
            break;
            case "inlocationid": { //调入库位

                // The in location likewise needs the row's in warehouse and lists only that
                // warehouse's locations.
                int rowIndex = e.getRow();
                if (isNullInWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", DynamicObjectUtils.getPkValue(getF7Value("inwarehouseid", rowIndex))));
            }

            default:
        }
    }

    /**
     * Builds the bill type filter by querying every ococic_transbill bill type with status C and
     * enable 1, then reading each type's transbilltype parameter, one lookup per type.
     */
    public QFilter getTransbillTypeQfilter() {

        Set<Long> billTypeIdSet = new HashSet<>(10);
        QFilter qFilter = new QFilter("billformid", "=", "ococic_transbill");
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        List<Object> billTypeList = QueryServiceHelper.queryPrimaryKeys("bos_billtype",
                qFilter.toArray(), null, -1);

        List<Long> billTypeIdList = billTypeList.stream().map(r -> (Long) r).collect(Collectors.toList());
        for (Long billTypeId : billTypeIdList) {

            Object transbilltype = BillTypeParameterHelper.getBillTypeParameterValue(
                    "ococic_transbill",
                    "ococic_transbill_btparam",
                    billTypeId,
                    "transbilltype");

            // The parameter is compared as a string, so a missing parameter becomes "null" and the
            // type is kept. Example: types 101 (param 0), 102 (param 2) and 103 (no param) give id
            // in {101, 103}.
            if (!StringUtils.equals(String.valueOf(transbilltype), "2")) {
                billTypeIdSet.add(billTypeId);
            }
        }

        // With every type excluded the filter matches nothing, so the lookup shows an empty list.
        if (CollectionUtils.isEmpty(billTypeIdSet)) {

            //没有可选的单据类型时返回恒假条件
            return F7Utils.getEveFalseFilter();
        }
        //排除调拨类型为2的单据类型
        return new QFilter("id", "in", billTypeIdSet);
    }

    /**
     * 字段值发生变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // When the inherited triggerChangeEvent flag is false, every change is ignored, including
        // the derived updates below.
        if (!triggerChangeEvent)
            return;
        String key = e.getProperty().getName();

        // The row of the changed field; header field cases ignore it.
        int rowIndex = getRowIndex(e);

        switch (key) {

            case "saleorgid": //销售组织发生变化

                // A new sale org derives the settle org from that org's company, and setSettleOrg
                // then recomputes the exchange rate.
                setSettleOrg((Long) getModel().getValue("saleorgid_id"));
                break;
            case "billtypeid": { //单据类型

                // A new bill type copies its parameters (transfer type, mode, data source, driver)
                // to the header.
                setBillTransBillType();
                break;
            }
            case "outchannelid": { //调出渠道发生变化
                // The new out channel, or null when cleared, becomes the out owner and keeper on
                // every row, and every row's out warehouse is cleared, which in turn clears its
                // out location through the outwarehouseid case.
                DynamicObject channelDynObj = getF7Value("outchannelid");

                //调出渠道改变批量调整单据行上的调出货主和保管者
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                int size = entryColl.size();
                for (int i = 0; i < size; i++) {
                    setValue("outownerid", channelDynObj, i);
                    setValue("outkeeperid", channelDynObj, i);
                    setValue("outwarehouseid", null, i);
                }

                // With no channel all ids stay zero, so currency and sale org are cleared and the
                // header warehouse set to null.
                long settleCurrencyId = 0;
                long saleOrgId = 0;
                long stockId = 0;
                long outChannelId = 0;
                if (channelDynObj != null) {
                    outChannelId = channelDynObj.getLong("id");
                    settleCurrencyId = channelDynObj.getLong("currency" + "_id");
                    saleOrgId = channelDynObj.getLong("saleorg" + "_id");
                    stockId = ChannelHelper.getChannelDefaultDeliveryStockId(outChannelId, false, true, false);
                }

                // The currency is set before saleorgid because the saleorgid change recomputes the
                // settle org and the exchange rate from settlecurrencyid. The rate is recomputed
                // once more below, since an unchanged sale org fires no change.
                setValue("settlecurrencyid", settleCurrencyId);
                // A changed header warehouse, when handled, reaches batchSetEntryWarehouseId,
                // which fills the rows whose out warehouse was just emptied above.
                setValue("outwarehouseid_h", stockId == 0 ? null : stockId);
                setValue("saleorgid", saleOrgId);
                setExRateTable();
                // Driver A derives the source channel from the out channel, so it is recomputed
                // here.
                setTransBillChannel();

            }
            break;
            case "inchannelid": { // 调入渠道发生变化

                // Unlike the out channel case, the in warehouse on every row is overwritten with
                // the in channel's default stock, not just cleared; with no default stock it
                // becomes null.
                DynamicObject inChannelDynObj = getF7Value("inchannelid");

                long inStockId = 0;
                if (inChannelDynObj != null) {
                    inStockId = ChannelHelper.getChannelDefaultDeliveryStockId(inChannelDynObj.getLong("id"), true, false, false);
                }
                setValue("inwarehouseid_h", inStockId == 0 ? null : inStockId);

                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                int size = entryColl.size();
                for (int i = 0; i < size; i++) {

                    setValue("inownerid", inChannelDynObj, i);
                    setValue("inkeeperid", inChannelDynObj, i);
                    setValue("inwarehouseid", inStockId == 0 ? null : inStockId, i);
                }
                // Driver B derives the source channel from the in channel.
                setTransBillChannel();

            }
            break;
            case "outwarehouseid_h"://发货仓发生变化
            case "inwarehouseid_h"://收货仓变化
                // Header warehouse changes fill only rows whose warehouse is empty; rows with
                // their own warehouse keep it.
                batchSetEntryWarehouseId();
                break;
            case "outwarehouseid": {//调出仓库变化

                // A location belongs to a warehouse, so the row's location is cleared whenever its
                // warehouse changes.
                setValue("outlocationid", null, rowIndex);
            }
            break;
            case "inwarehouseid": {//调入仓库变化

                setValue("inlocationid", null, rowIndex);
            }
            break;
            case "transbilldriver"://调拨单来源
                // The driver decides which channel the source channel comes from.
                setTransBillChannel();
                break;
            case "itemid": { //商品编码
                // A new item resets the row's material, units and thumbnail.
                itemidValueChanged(rowIndex);
                break;
            }
            case "approveqty": {//数量:影响基本单位 序列号数量

                // A new quantity recomputes base and serial quantities from the row's units.
                qtyValueChanged(rowIndex);
                break;
            }
            case "serialid": { //序列号

                // A new serial record fills the row's lot, dates and out stock position.
                serialidValueChanged(rowIndex);
                break;
            }
            default:
                // Assistant property sub-fields arrive with keys whose part before "__" is
                // "$$auxptyid"; for example "$$auxptyid__color" matches, and the whole combination
                // is saved and written to the current row.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
                    getAuxptyId();
                }
        }
    }

    /**
     * 扫描事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        // Two scan paths reach this handler: an app call with event scanqrcode and a scan event
        // whose result sits under "value"; keys and event names are compared in lower case.
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();

        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {

                // The app result is a JSON map whose qrcode_str entry holds the scanned text.
                Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);

                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));

                boolean isAddSuccess = scanFillItemEntry(scanQRCode);
                // Only after a successful app scan does a Yes/No prompt appear; Yes reopens the
                // scanner through confirmCallBack, so the user can scan several codes in a row.
                if (isAddSuccess) {

                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_scanqrcode, this);
                    getView().showConfirm("扫码成功，继续？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
            }
        } else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")) {
            if (StringUtils.equals(eventName.toLowerCase(), "scancode")) {

                JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);

                String qrCode = CommonUtils.convertObjectToString(result.get("value"));

                // This path fills the rows the same way but asks nothing afterwards.
                scanFillItemEntry(qrCode);
            }
        }
    }

    /**
     * 扫码填充商品明细
     *
     * @param scanQRCode
     */
    private boolean scanFillItemEntry(String scanQRCode) {

        // The out channel and header warehouses are read first: the channel scopes the serial
        // lookup and the warehouses go onto any new row.
        DynamicObject outchannel = (DynamicObject) this.getValue("outchannelid");
        DynamicObject outwarehouseid = (DynamicObject) getValue("outwarehouseid_h");//发货仓库

        long outchannelid = DynamicObjectUtils.getPkValue(outchannel);
        //获得序列号描述
        JSONObject data = scanQRCode(scanQRCode, outchannelid);
        // scanQRCode returns null when the code is empty or no out channel is chosen, which ends
        // up here too.
        if (data == null) {
            getView().showTipNotification("获取序列号查询结果为空");
            return false;
        }
        // Only in-stock serials are returned; an empty result means the number is unknown or not
        // in stock for this channel.
        JSONArray dataArray = data.getJSONArray("data");//当前库存序列号描述数据
        if (dataArray == null || dataArray.isEmpty()) {

            getView().showTipNotification(String.format("序列号【%s】不存在或非在库状态", scanQRCode));
            return false;

        }
        // Only the first record of the result is used.
        JSONObject itemJson = (JSONObject) dataArray.get(0);

        boolean enableSerial = itemJson.getBoolean("enableserial");
        String serialNo = itemJson.getString("serialno");//序列号
        long serialId = itemJson.getLong("serialid");//序列号描述id
        long itemid = itemJson.getLong("itemid");

        // The scanned record's stock position (item, assistant property, lot, warehouse, location,
        // unit, status, type, keeper, owner, dates, project) is joined into one key so it can be
        // compared with each row's out-side fields joined the same way.
        StringBuilder scanBuilder = new StringBuilder();
        scanBuilder.append(itemJson.getLong("itemid"));//商品id
        scanBuilder.append(itemJson.getLong("auxptyid"));//辅助属性id
        scanBuilder.append(itemJson.getString("lotnum"));//批次号
        scanBuilder.append(itemJson.getLong("channelstockid"));//仓库id
        scanBuilder.append(itemJson.getLong("channellocationid"));//库位id
        scanBuilder.append(itemJson.getLong("retailunit"));//单位id
        scanBuilder.append(itemJson.getLong("channelstockstatusid"));//库存状态,库存状态表ID
        scanBuilder.append(itemJson.getLong("channelstocktypeid"));//库存类型,库存类型表ID
        scanBuilder.append(itemJson.getString("keepertype"));//保管者类型,
        scanBuilder.append(itemJson.getLong("keeperid"));//保管者ID,
        scanBuilder.append(itemJson.getString("ownertype"));//货主类型,
        scanBuilder.append(itemJson.getLong("ownerid"));//货主ID,
        scanBuilder.append(itemJson.getDate("productdate"));//生产日期
        scanBuilder.append(itemJson.getDate("effectivedate"));//失效日期
        scanBuilder.append(itemJson.getLong("projectid")); //项目id

        String scanKey = scanBuilder.toString();

        // rowIndex counts rows alongside the loop so messages and updates can name the matching
        // row.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        int rowIndex = 0;
        for (DynamicObject entry : entryColl) {

            StringBuilder sb = new StringBuilder();
            sb.append(entry.getLong("itemid_id"));//商品id
            sb.append(entry.getLong("auxptyid_id"));//辅助属性id
            sb.append(entry.getString("lotnumber"));//批次号
            sb.append(entry.getLong("outwarehouseid_id"));//仓库id
            sb.append(entry.getLong("outlocationid_id"));//库位id
            sb.append(entry.getLong("unit_id"));//单位id
            sb.append(entry.getLong("outstockstatusid_id"));//库存状态,库存状态表ID
            sb.append(entry.getLong("outstocktypeid_id"));//库存类型,库存类型表ID
            sb.append(entry.getString("outkeepertype"));//保管者类型,
            sb.append(entry.getLong("outkeeperid_id"));//保管者ID,
            sb.append(entry.getString("outownertype"));//货主类型,
            sb.append(entry.getLong("outownerid_id"));//货主ID,
            sb.append(entry.getDate("productdate"));//生产日期
            sb.append(entry.getDate("expiredate"));//失效日期
            sb.append(entry.getLong("outprojectid_id")); //项目id

            // Equal keys mean the scan lands on the same stock position as this row, so the row is
            // reused instead of adding a new one.
            if (StringUtils.equals(scanKey, sb.toString())) {

                //比较序列号
                if (enableSerial) {

                    // A serial item is rejected when the scanned number is already in the row's
                    // map; otherwise the number is added and the quantity grows to the map's size.
                    JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
                    if (snJson != null && snJson.containsKey(serialNo)) {

                        getView().showTipNotification(String.format("序列号【%s】在第%d行已存在。", serialNo, rowIndex + 1));
                        return false;
                    }
                    updateSerialNumberFields(serialNo, serialId, rowIndex);
                } else {

                    // A non-serial item already on a row only gets a tip; its quantity is not
                    // raised by the scan.
                    getView().showTipNotification(String.format("商品在第%d行已存在。", rowIndex + 1));
                    return false;
                }

                return true;
            }

            rowIndex++;
        }
        DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
        DynamicObject inwarehouseid = (DynamicObject) getValue("inwarehouseid_h");

        // No matching row: a new row is created with quantity 1, the header warehouses and the
        // channels as owner and keeper.
        rowIndex = getModel().createNewEntryRow("itementry");
        // The item is set before the quantity so the unit defaults derived from the item are in
        // place when base and serial quantities are computed.
        setValue("itemid", itemid, rowIndex);
        setValue("approveqty", BigDecimal.ONE, rowIndex);

        setValue("outwarehouseid", outwarehouseid, rowIndex);
        setValue("outownerid", outchannel, rowIndex);
        setValue("outkeeperid", outchannel, rowIndex);

        setValue("inwarehouseid", inwarehouseid, rowIndex);
        setValue("inownerid", inchannel, rowIndex);
        setValue("inkeeperid", inchannel, rowIndex);

        // For a serial item the new row's map starts with just this number. Setting serialid lets
        // serialidValueChanged, when the change is handled, fill lot, dates, owner, keeper and out
        // warehouse from the serial record.
        if (enableSerial) {

            JSONObject snJson = new JSONObject();
            snJson.put(serialNo, serialId);
            //存储序列号id和字段
            setValue("serialid", serialId, rowIndex);
            setValue("serialnumber", serialNo, rowIndex);
            setValue("mulserialnumber", snJson, rowIndex);//序列号详情
            viewIndexSerialNumber(rowIndex);
        }

        return true;
    }

    /**
     * 扫码自动添加序列号
     *
     * @param serialNo
     * @param serialId
     * @param rowIndex
     */
    private void updateSerialNumberFields(String serialNo, Object serialId, int rowIndex) {

        // 获取已存在的序列号信息
        JSONObject snJson = JSONObject.parseObject(String.valueOf(getValue("mulserialnumber", rowIndex)));
        // The row's map is read back as text and parsed; an empty or unparseable value falls back
        // to a new map.
        if (snJson == null) {
            snJson = new JSONObject();
        }

        // 查看是否已经填写序列号
        Object serialnumber = getValue("serialnumber", rowIndex);
        // The row's single serial fields are filled only when empty, so the first serial of the
        // row stays there.
        if (ObjectUtils.isEmpty(serialnumber)) { // 未填写

            // 填充第一个序列号
            setValue("serialid", serialId, rowIndex);
            setValue("serialnumber", serialNo, rowIndex);
        }

        // Putting a number already present replaces its id without growing the map. Example: map
        // {"A":1,"B":2} plus scan C gives three entries, so approveqty becomes 3.
        snJson.put(serialNo, serialId);

        // 更新数量
        setValue("approveqty", snJson.size(), rowIndex);
        //填充序列号
        setValue("mulserialnumber", snJson, rowIndex);

        // The display is refreshed so the added number shows at once.
        viewIndexSerialNumber(rowIndex);
    }

    /**
     * 操作后事件
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {

            case op_save://保存

                // Each follow-up runs only when the form operation itself reported success.
                boolean result = e.getOperationResult().isSuccess();
                if (result) {

                    // The form's id is zero for a bill not yet stored, which makes saveBill create
                    // a new record.
                    long billid = Long.parseLong(String.valueOf(this.getValue("id")));
                    saveBill(billid);
                }
                break;

            case "submit"://提交
                result = e.getOperationResult().isSuccess();
                if (result) {

                    // submitBill saves the form first and submits only a saved bill.
                    submitBill();
                }
                break;
            case op_trans://单据调拨

                result = e.getOperationResult().isSuccess();
                if (result) {

                    // trans runs the one-step transfer: save when new, then submit, audit and push
                    // as billstatus requires.
                    auditBill();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the key given to the CloseCallBack when the popup was opened.
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A popup closed without a result changes nothing.
        if (returnData == null) {
            return;
        }

        switch (key) {

            case btnselectitem: {//商品弹出框数据

                // Each selected item id becomes its own new row; ids already on rows are not
                // filtered, so picking an item again adds another row.
                Object[] selectIds = (Object[]) returnData;
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }

                DynamicObject outchannel = (DynamicObject) this.getValue("outchannelid");
                DynamicObject inChannelDynObj = getF7Value("inchannelid");

                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    setValue("itemid", itemId, rowIndex);// 商品id
                    setValue("approveqty", BigDecimal.ONE, rowIndex);// 数量
                    setValue("outownerid", outchannel, rowIndex);//货主
                    setValue("outkeeperid", outchannel, rowIndex);//保管者
                    setValue("inownerid", inChannelDynObj, rowIndex);//货主
                    setValue("inkeeperid", inChannelDynObj, rowIndex);//保管者
                    // Warehouses come from the header only where the new row has none, through
                    // setEntryWarehouseId.
                    setEntryWarehouseId(rowIndex);

                }
            }
            break;
            case btnselectsn://序列号

                // The serial picker returns the full number-to-id map for the current row.
                JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));

                int rowIndex = getCurrentRowIndex("itementry");

                // If the map is null the row gets id 0, an empty number and a null map, with the
                // quantity left unchanged.
                long serialid = 0L;
                String serialnumber = "";
                if (snJson != null) {

                    Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();

                    // The row's single fields take the first entry with a positive id, in the
                    // order the parsed map yields its entries; if none is positive the last
                    // entry's values remain. Example: {"S1":0,"S2":7} gives S2 and 7.
                    for (Map.Entry<String, Object> entry : snNumbers) {

                        serialid = Long.parseLong(String.valueOf(entry.getValue()));
                        serialnumber = entry.getKey();
                        if (serialid > 0)
                            break;
                    }
                    // The quantity becomes the number of serials chosen, which triggers the base
                    // and serial quantity recomputation when handled.
                    setValue("approveqty", snNumbers.size(), rowIndex);
                }

                setValue("serialid", serialid, rowIndex);
                setValue("serialnumber", serialnumber, rowIndex);
                setValue("mulserialnumber", snJson, rowIndex);//序列号详情
                viewIndexSerialNumber(rowIndex);
                break;
            case btnmore: {
                // The popup returns one JSON object with the edited stock position fields for the
                // current row; dates are read with getDate so they are stored as dates.
                JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
                int currentRowIndex = getCurrentRowIndex("itementry");
                setValue("auxptyid", resultJson.get("auxptyid"), currentRowIndex);
                setValue("lotnumber", resultJson.get("lotnumber"), currentRowIndex);
                setValue("lotid", resultJson.get("lotid"), currentRowIndex);
                setValue("productdate", resultJson.getDate("productdate"), currentRowIndex);
                setValue("expiredate", resultJson.getDate("expiredate"), currentRowIndex);

                setValue("outwarehouseid", resultJson.get("outwarehouseid"), currentRowIndex);
                setValue("outlocationid", resultJson.get("outlocationid"), currentRowIndex);
                setValue("outstocktypeid", resultJson.get("outstocktypeid"), currentRowIndex);
                setValue("outstockstatusid", resultJson.get("outstockstatusid"), currentRowIndex);
                setValue("outownertype", resultJson.get("outownertype"), currentRowIndex);
                setValue("outownerid", resultJson.get("outownerid"), currentRowIndex);
                setValue("outkeepertype", resultJson.get("outkeepertype"), currentRowIndex);
                setValue("outkeeperid", resultJson.get("outkeeperid"), currentRowIndex);
                setValue("outprojectid", resultJson.get("outprojectid"), currentRowIndex);

                setValue("inwarehouseid", resultJson.get("inwarehouseid"), currentRowIndex);
                setValue("inlocationid", resultJson.get("inlocationid"), currentRowIndex);
                setValue("instocktype", resultJson.get("instocktype"), currentRowIndex);
                setValue("instockstatus", resultJson.get("instockstatus"), currentRowIndex);
                setValue("inownertype", resultJson.get("inownertype"), currentRowIndex);
                setValue("inownerid", resultJson.get("inownerid"), currentRowIndex);
                setValue("inkeepertype", resultJson.get("inkeepertype"), currentRowIndex);
                setValue("inkeeperid", resultJson.get("inkeeperid"), currentRowIndex);
                setValue("inprojectid", resultJson.get("inprojectid"), currentRowIndex);


            }

            break;
            default:

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any result other than No continues to the switch.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {

            return;
        }
        switch (callBackId) {
            // Yes on the scan prompt runs the scanqrcode operation again to open the scanner.
            case op_scanqrcode:
                getView().invokeOperation(op_scanqrcode);
                break;
        }
    }

    /**
     * 调用序列号
     *
     * @param serialNo  序列号
     * @param channelId 渠道id
     * @return 信息描述
     */
    private JSONObject scanQRCode(String serialNo, long channelId) {

        // The serial lookup needs both a non-empty code and a positive channel id, and asks only
        // for serials in the in-stock status.
        if (StringUtils.isNotEmpty(serialNo) && channelId > 0L) {

            return CSerialHelper.getSerialDataByNumber(Collections.singletonList(serialNo),
                    channelId, SnStatusEnum.INSTOCK.getValue());
        }
        return null;
    }

    /**
     * 查看当前行序列号详情
     *
     * @param rowIndex
     */
    private void viewIndexSerialNumber(int rowIndex) {

        // Builds the display text from the row's map keys, one serial number per line separated by
        // CRLF. Example: {"A":1,"B":2} shows A and B on two lines.
        StringBuilder sb = new StringBuilder();
        if (rowIndex >= 0) {

            // The stored value is parsed from text; a null map or a negative row index leaves the
            // text empty.
            JSONObject snJson = JSONObject.parseObject(String.valueOf(getValue("mulserialnumber", rowIndex)));
            if (snJson != null) {

                Set<String> snNumbers = snJson.keySet();
                for (String snNumber : snNumbers) {

                    if (sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(snNumber);
                }
            }
        }
        // viewserialnumber is a header field, so only one row's serials are shown at a time.
        setValue("viewserialnumber", sb.toString());
    }

    /**
     * 提交单据
     */
    private void submitBill() {

        long billid = Long.parseLong(String.valueOf(this.getValue("id")));
        // Submit always saves first, so the form's current rows are stored before the submit
        // operation runs; a bill that was not saved is not submitted.
        boolean saved = saveBill(billid);

        // The id is read again because saveBill writes the new record's primary key into the form.
        billid = Long.parseLong(String.valueOf(this.getValue("id")));
        if (saved && billid > 0L) {
            Object[] objectIds = {billid};

            OperateOption option = CommonUtils.getOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_transbill", objectIds, option);
            if (!result.isSuccess()) {
                getView().showOperationResult(result);
            } else {
                // B is the status this code gives a bill once submit succeeds; auditBill relies on
                // it to skip the submit step.
                this.setValue("billstatus", "B");
            }

        }
        // nextsubmittime is reset to 0 whether the save or submit succeeded or not.
        this.getPageCache().put("nextsubmittime", "0");
    }

    /**
     * 审核单据
     */
    private void auditBill() {

        long billid = Long.parseLong(String.valueOf(this.getValue("id")));
        // Only a bill not yet stored is saved here; for a stored bill the operations act on the
        // stored data and the form is not saved again.
        if (billid == 0) {

            saveBill(billid);
        }

        // Re-read after the save, since saveBill puts the new primary key into the form; a failed
        // save of a new bill can leave it at zero, and then nothing runs.
        billid = Long.parseLong(String.valueOf(this.getValue("id")));
        if (billid > 0L) {
            Object[] objectIds = {billid};

            OperateOption option = CommonUtils.getOperateOption();

            OperationResult result;
            // The status on the form decides where the chain starts: A runs submit, audit and
            // confirmpush, B skips submit, any other status runs nothing and shows no message.
            String billstatus = String.valueOf(this.getValue("billstatus"));
            switch (billstatus) {

                case "A":
                    // Each step's failure shows the operation result and breaks out of the switch,
                    // so no later step runs.
                    result = OperationServiceHelper.executeOperate("submit", "ococic_transbill", objectIds, option);
                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                        break;
                    }
                    // The form status is moved to B at once so it matches the stored bill even if
                    // the audit then fails.
                    this.setValue("billstatus", "B");

                    result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", objectIds, option);
                    // A failed audit stops here, before the push.
                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                        break;
                    } else {
                        this.setValue("billstatus", "C");
                    }

                    // confirmpush runs only after a successful audit, and the success notice only
                    // after the push succeeds too.
                    result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", objectIds, option);
                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                        break;
                    } else {
                        getView().showSuccessNotification("一键调拨成功");
                    }
                    break;
                // A submitted bill goes straight to audit and push.
                case "B":

                    result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", objectIds, option);
                    if (!result.isSuccess()) {

                        getView().showOperationResult(result);
                        break;
                    } else {
                        this.setValue("billstatus", "C");
                    }

                    result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", objectIds, option);
                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                        break;
                    } else {
                        getView().showSuccessNotification("一键调拨成功");
                    }
                    break;
            }

        }

        // nextsubmittime is reset to 0 on every path, like submitBill.
        this.getPageCache().put("nextsubmittime", "0");

    }

    /**
     * 保存单据
     *
     * @param billid 单据id
     */
    private boolean saveBill(long billid) {

        // Builds the stored bill from the form: new records get creator and status A, existing
        // ones are reloaded so their id, status and other stored fields are kept.
        DynamicObject bill = null;
        BigDecimal sumqty = BigDecimal.ZERO;

        if (billid == 0) {

            bill = BusinessDataServiceHelper.newDynamicObject("ococic_transbill");
            bill.set("creator", UserUtil.getUserInfo());
            bill.set("billstatus", "A");
        } else {

            bill = BusinessDataServiceHelper.loadSingle(billid,
                    "ococic_transbill");

            // The stored status is copied into the form so later steps see the bill's real state.
            this.setValue("billstatus", bill.getString("billstatus"));
        }

        // Header fields are copied from the form one by one; a header field not listed here is not
        // saved.
        bill.set("billno", this.getValue("billno"));
        bill.set("billtypeid", this.getValue("billtypeid"));
        bill.set("outchannelid", this.getValue("outchannelid"));
        bill.set("outwarehouseid_h", this.getValue("outwarehouseid_h"));
        bill.set("inchannelid", this.getValue("inchannelid"));
        bill.set("inwarehouseid_h", this.getValue("inwarehouseid_h"));
        bill.set("settleorgid", this.getValue("settleorgid"));
        bill.set("saleorgid", this.getValue("saleorgid"));
        bill.set("transbilltype", this.getValue("transbilltype"));
        bill.set("transbilldriver", this.getValue("transbilldriver"));
        bill.set("transmode", this.getValue("transmode"));
        bill.set("bizdate", this.getValue("bizdate"));
        bill.set("transbillchannelid", this.getValue("transbillchannelid"));

        bill.set("basecurrencyid", this.getValue("basecurrencyid"));
        bill.set("exchangeratetable", this.getValue("exchangeratetable"));
        bill.set("exchangerate", this.getValue("exchangerate"));
        bill.set("exratedate", this.getValue("exratedate"));
        bill.set("settlecurrencyid", this.getValue("settlecurrencyid"));

        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("itementry");
        // The stored rows are cleared and rebuilt from the form's rows, so rows deleted on the
        // form disappear from the bill.
        entryEntity.clear();//清零
        DynamicObjectCollection mobEntryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");

        // A failed check returns false before the save operation, so the stored bill is left as
        // it was. The first failing row stops the check.
        if (CollectionUtils.isEmpty(mobEntryEntity)) {
            getView().showTipNotification("商品明细不能为空。");
            return false;
        }

        // The out channel is read once, since the serial control check below is made for this
        // channel on every row.
        long outChannelId = DynamicObjectUtils.getPkValue((DynamicObject) this.getValue("outchannelid"));

        int seq = 0;
        // seq is the 1-based row number used in tips, so the first row reads 1.
        for (DynamicObject mobEntry : mobEntryEntity) {
            seq++;
            DynamicObject item = mobEntry.getDynamicObject("itemid");

            if (item == null) {
                getView().showTipNotification("商品不能为空。");
                return false;
            }

            BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");
            BigDecimal qty = mobEntry.getBigDecimal("approveqty");
            // A zero quantity stops the save with the row number; the check compares by value, so
            // 0.00 counts as zero too.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                getView().showTipNotification(String.format("第%d行商品数量不能为0。", seq));
                return false;
            }
            // sumqty adds the entered quantities. Example: rows of 2 and 3 give a sumqty of 5.
            sumqty = sumqty.add(qty);

            DynamicObject entry = entryEntity.addNew();
            entry.set("materialid", mobEntry.get("materialid"));
            entry.set("itemid", item);
            entry.set("unit", mobEntry.get("unit"));
            entry.set("auxptyid", mobEntry.get("auxptyid"));
            entry.set("assistunitid", mobEntry.get("assistunitid"));
            entry.set("approveqty", qty);
            entry.set("baseunit", mobEntry.get("baseunit"));
            entry.set("approvebaseqty", mobEntry.get("approvebaseqty"));
            entry.set("serialqty", serialqty);
            entry.set("serialunitid", mobEntry.get("serialunitid"));

            entry.set("outwarehouseid", mobEntry.get("outwarehouseid"));
            entry.set("outlocationid", mobEntry.get("outlocationid"));
            entry.set("outstockstatusid", mobEntry.get("outstockstatusid"));
            entry.set("outstocktypeid", mobEntry.get("outstocktypeid"));

            entry.set("outownerid", mobEntry.get("outownerid"));
            entry.set("outownertype", mobEntry.get("outownertype"));
            entry.set("outkeeperid", mobEntry.get("outkeeperid"));
            entry.set("outkeepertype", mobEntry.get("outkeepertype"));
            entry.set("outprojectid", mobEntry.get("outprojectid"));

            entry.set("inwarehouseid", mobEntry.get("inwarehouseid"));
            entry.set("inlocationid", mobEntry.get("inlocationid"));
            entry.set("instockstatus", mobEntry.get("instockstatus"));
            entry.set("instocktype", mobEntry.get("instocktype"));

            entry.set("inownerid", mobEntry.get("inownerid"));
            entry.set("inownertype", mobEntry.get("inownertype"));
            entry.set("inkeeperid", mobEntry.get("inkeeperid"));
            entry.set("inkeepertype", mobEntry.get("inkeepertype"));
            entry.set("inprojectid", mobEntry.get("inprojectid"));


            entry.set("lotnumber", mobEntry.get("lotnumber"));
            entry.set("lotid", mobEntry.get("lotid"));
            entry.set("productdate", mobEntry.get("productdate"));
            entry.set("expiredate", mobEntry.get("expiredate"));

            //序列号管理
            boolean enableserial = item.getBoolean("enableserial");
            // Serial rules apply only when the item enables serials and the out channel does not
            // opt out of serial control.
            boolean isNotControlSN = ChannelUtil.queryChannelIsNotControlSN(outChannelId);
            if (enableserial && !isNotControlSN) {

                String serialnumber = mobEntry.getString("serialnumber");
                // With serials required, the row's first serial number must be filled, whatever
                // serialqty is.
                if (StringUtils.isEmpty(serialnumber)) {
                    getView().showTipNotification(String.format("第%d行商品已启用序列号管理，序列号必录。", seq));
                    return false;
                }
                // serialqty decides the sub-entry: exactly 1 stores the row's single serial, above
                // 1 stores every entry of the map, and below 1 stores none.
                if (serialqty.compareTo(BigDecimal.ONE) == 0) { //单个序列号

                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    DynamicObject subEntry = subentryentity.addNew();
                    subEntry.set("serialid", mobEntry.get("serialid"));
                    subEntry.set("serialnumber", serialnumber);
                } else if (serialqty.compareTo(BigDecimal.ONE) > 0) { //多个序列号

                    //序列号数量和序列号详情内条数一致
                    JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
                    // The map must hold exactly serialqty entries, with serialqty truncated to an
                    // int; for example serialqty 3 with a two-entry map stops the save.
                    if (snJson == null || serialqty.intValue() != snJson.size()) {

                        getView().showTipNotification(String.format("第%d行商品序列号数量和序列号条数不一致。", seq));
                        return false;
                    }

                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    if (snJson != null) {

                        Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                        for (Map.Entry<String, Object> snEntry : snNumbers) {

                            // Each map entry becomes a sub-entry; the id is loaded as a full
                            // ococic_snmainfile record, one load per serial, and serialid_id is
                            // then set to the raw map value as well, with an empty id leaving the
                            // reference null.
                            DynamicObject subEntry = subentryentity.addNew();
                            Object snId = snEntry.getValue();
                            if(ObjectUtils.isEmpty(snId)){
                                subEntry.set("serialid", null);
                            }else {
                                DynamicObject snObject = BusinessDataServiceHelper.loadSingle(snId, "ococic_snmainfile");
                                subEntry.set("serialid", snObject);
                            }

                            subEntry.set("serialid"+"_id", snEntry.getValue());
                            subEntry.set("serialnumber", snEntry.getKey());
                        }
                    }

                }
            }
        }


        bill.set("sumqty", sumqty);

        OperateOption saveOption = CommonUtils.getOperateOption();
        // The platform save runs on the rebuilt record; the row checks above already returned
        // false before reaching it when any row failed.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ococic_transbill",
                new DynamicObject[]{bill}, saveOption);
        if (!result.isSuccess()) {
            getView().showOperationResult(result);
        }
        // The id and bill number are copied back to the form whatever the outcome, so later steps
        // use the stored primary key.
        this.setValue("id", bill.getPkValue());
        this.setValue("billno", bill.getString("billno"));
        return result.isSuccess();
    }

    /**
     * 初始化新单据头
     */
    private void initNewBillHead() {

        // The bill type parameters are applied first because they can clear the in channel and set
        // the driver that setTransBillChannel reads at the end.
        setBillTransBillType();

        this.setValue("billtypedata", getF7Value("billtypeid"));

        // The channel comes from the parent page's cache when present, otherwise from the login
        // channel.
        long channelId = getChannelId();

        this.setValue("outchannelid", channelId);

        DynamicObject outchannel = (DynamicObject) this.getValue("outchannelid");
        // The sale org is taken from the out channel; with no channel it is null.
        DynamicObject saleorg = outchannel == null ? null : outchannel.getDynamicObject("saleorg");
        this.setValue("saleorgid", saleorg);

        // The settle org is derived from the channel's sale org id, which also recomputes the
        // exchange rate.
        setSettleOrg(DynamicObjectUtils.getPkValue(outchannel, "saleorg"));

        // The exchange rate date defaults to today and the settle currency to the out channel's
        // currency.
        this.setValue("exratedate", DateUtil.getNowDate());
        this.setValue("settlecurrencyid", DynamicObjectUtils.getPkValue(outchannel, "currency"));
        this.setValue("billstatus", "A");

        // A default delivery warehouse is looked up only for a real channel; a zero result leaves
        // the header warehouse empty.
        if (channelId > 0) {
            long stockId = ChannelHelper.getChannelDefaultDeliveryStockId(channelId, false, true, false);
            this.setValue("outwarehouseid_h", stockId == 0 ? null : stockId);
        }
        // The source channel is derived last, once the out channel and driver are set.
        setTransBillChannel();
    }

    /**
     * 保存辅助属性并回填到当前行
     */
    private long getAuxptyId() {

        // Reads the assistant property values from the flex editor's own sub-model.
        FlexEdit flexEdit = this.getControl("auxptyid");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();

        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();

        flexEntireData.setFlexData(dataEntityType, dataEntity);
        // The whole combination is saved through the flex service, which returns the id that
        // stands for it.
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);

        // The id goes onto the current row, so the row must already be selected when the flex
        // fields change.
        this.setValue("auxptyid", id, getCurrentRowIndex("itementry"));
        return id;
    }

    /**
     * 获取渠道id：优先取父页面缓存的渠道，否则取登录渠道
     *
     * @return
     */
    private long getChannelId() {

        // The parent view's cache is read under channelId, so a page opening this form can choose
        // the out channel.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");

        long channelId;

        //父页面缓存的渠道id
        if (cacheChannelId != null) {
            // The cached value is parsed as a long; the login channel is used only when nothing is
            // cached.
            channelId = Long.parseLong(cacheChannelId);
        } else {

            channelId = B2BUserHelper.getLoginChannelId();
        }
        return channelId;
    }

    /**
     * 数量+1
     *
     * @param index
     */
    protected void addQty(int index) {

        Object qtyObj = this.getModel().getValue("approveqty", index);

        // An empty quantity counts as zero, so the first press gives 1.
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.add(BigDecimal.ONE);

        // Writing through the model lets the approveqty change reach propertyChanged, which
        // recomputes base and serial quantities.
        this.getModel().setValue("approveqty", newQty, index);
    }

    /**
     * 数量-1
     *
     * @param index
     */
    protected void reduceQty(int index) {

        Object qtyObj = this.getModel().getValue("approveqty", index);

        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.subtract(BigDecimal.ONE);

        // The quantity never drops below zero. Example: 1 gives 0, and 0 stays 0.
        if (newQty.compareTo(BigDecimal.ZERO) < 0)
            newQty = BigDecimal.ZERO;

        this.getModel().setValue("approveqty", newQty, index);

    }

    /**
     * 商品编码发生变化
     *
     * @param rowIndex
     */
    private void itemidValueChanged(int rowIndex) {

        // With no item every derived field is cleared to null.
        DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
        DynamicObject material = null;
        DynamicObject stockunit = null;
        DynamicObject baseunit = null;
        DynamicObject serialunit = null;
        DynamicObject assistunit = null;
        Object thumbnail = null;
        if (itemDynObj != null) {
            material = itemDynObj.getDynamicObject("material");
            stockunit = itemDynObj.getDynamicObject("stockunit");
            baseunit = itemDynObj.getDynamicObject("baseunit");
            serialunit = itemDynObj.getDynamicObject("serialunit");
            assistunit = itemDynObj.getDynamicObject("assistunit");
            thumbnail = itemDynObj.get("thumbnail");
        }

        setValue("materialid", material, rowIndex);
        // The sale unit defaults to the item's stock unit; base, serial and assistant units are
        // copied from the item as they are.
        setValue("unit", stockunit, rowIndex);
        setValue("baseunit", baseunit, rowIndex);
        setValue("serialunitid", serialunit, rowIndex);
        setValue("assistunitid", assistunit, rowIndex);
        setValue("thumbnail", thumbnail, rowIndex);

        // Leaves the inherited triggerChangeEvent flag set to true, so later changes are handled
        // by propertyChanged.
        triggerChangeEvent = true;
    }

    /**
     * 商品数量发生改变触发
     *
     * @param rowIndex
     */
    private void qtyValueChanged(int rowIndex) {

        DynamicObject rowEntry = getRowInfo("itementry", rowIndex);

        // Units and material are taken as ids; an empty field gives 0.
        long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
        long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unit");
        long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunit");
        long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunitid");

        // The quantity is converted for the material from the row's unit to the base unit and to
        // the serial unit. Example: if one box is 12 pieces and the base unit is a piece, 2 boxes
        // give a base quantity of 24.
        BigDecimal qty = (BigDecimal) getValue("approveqty", rowIndex);
        //基本单位数量
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
        //序列号数量
        BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId);

        setValue("approvebaseqty", baseQty, rowIndex);
        // serialqty is what saveBill checks against the number of serials on the row.
        setValue("serialqty", serialQty, rowIndex);

        triggerChangeEvent = true;
    }

    /**
     * 表头仓库变化时，为未填仓库的明细行带出表头仓库
     */
    private void batchSetEntryWarehouseId() {
        // Walks every row so both sides are filled wherever a row's warehouse is still empty.
        DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {

            setEntryWarehouseId(i);
        }
    }

    /**
     * 设置商品出入库仓库
     *
     * @param rowIndex
     */
    private void setEntryWarehouseId(int rowIndex) {

        // Both header warehouses are read on each call, so a change to either header warehouse
        // fills both empty sides of the row.
        Object outWarehouseId = getF7PKValue("outwarehouseid_h");//发货仓库
        Object inWarehouseId = getF7PKValue("inwarehouseid_h");//收货仓库

        // Only empty row warehouses take the header value. Example: header out W1, row out empty,
        // row in W5 gives out W1 and in W5.
        Object rowWarehouseId = getF7PKValue("outwarehouseid", rowIndex);
        if (rowWarehouseId == null)
            setValue("outwarehouseid", outWarehouseId, rowIndex);

        rowWarehouseId = getF7PKValue("inwarehouseid", rowIndex);
        if (rowWarehouseId == null)
            setValue("inwarehouseid", inWarehouseId, rowIndex);
    }

    /**
     * 设置结算组织
     */
    private void setSettleOrg(long saleOrgId) {

        Object settleorgId = null;
        if (saleOrgId != 0) {
            // The settle org is the company of the sale org; a zero sale org or an empty result
            // leaves it null.
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        this.setValue("settleorgid", settleorgId);
        // The rate depends on the settle org's accounting system, so it is recomputed every time
        // the settle org is set.
        setExRateTable();
    }

    /**
     * 设置汇率信息：汇率表和本位币取结算组织的核算体系，汇率按结算币别换算到本位币
     */
    private void setExRateTable() {
        //结算组织
        DynamicObject settleOrgDynObj = getF7Value("settleorgid");
        // The exchange rate table and base currency come from the settle org's accounting system;
        // without one both stay zero and are set to null.
        long exratetableId = 0;
        long basecurrencyId = 0;
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper.getAccountingSysbase(
                DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if (accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            // The property name basecurrrency is read as it stands on the accounting system
            // record.
            basecurrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        long settleCurId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));//结算币别
        // The rate converts the settle currency to the base currency through the rate table, at
        // the bill's business date.
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, basecurrencyId,
                exratetableId, (Date) this.getModel().getValue("bizdate"));
        setValue("exchangeratetable", exratetableId > 0 ? exratetableId : null);
        setValue("exchangerate", exchangeRate);
        setValue("basecurrencyid", basecurrencyId > 0 ? basecurrencyId : null);
    }

    /**
     * 序列号发生改变
     *
     * @param rowIndex
     */
    private void serialidValueChanged(int rowIndex) {

        DynamicObject serialDynObj = getEntryF7Value("itementry", "serialid",
                rowIndex);

        DynamicObject lotid = null;
        String lotnum = "";
        Date productdate = null;
        Date effectivedate = null;
        String ownertype = "";
        DynamicObject ownerid = null;
        String keepertype = "";
        DynamicObject keeperid = null;
        DynamicObject auxptyid = null;
        DynamicObject channelstocktypeid = null;//库存类型
        DynamicObject channelstockstatusid = null;//库存状态
        DynamicObject channelstockid = null;//仓库
        DynamicObject channellocationid = null;//库位
        // With no serial record every copied field is cleared to null or an empty string.
        if (serialDynObj != null) {
            lotid = serialDynObj.getDynamicObject("lotid");
            lotnum = serialDynObj.getString("lotnum");
            productdate = serialDynObj.getDate("productdate");
            effectivedate = serialDynObj.getDate("effectivedate");
            ownertype = serialDynObj.getString("ownertype");
            ownerid = serialDynObj.getDynamicObject("ownerid");
            keepertype = serialDynObj.getString("keepertype");
            keeperid = serialDynObj.getDynamicObject("keeperid");
            auxptyid = serialDynObj.getDynamicObject("auxptyid");
            channelstocktypeid = serialDynObj.getDynamicObject("channelstocktypeid");
            channelstockstatusid = serialDynObj.getDynamicObject("channelstockstatusid");
            channelstockid = serialDynObj.getDynamicObject("channelstockid");
            channellocationid = serialDynObj.getDynamicObject("channellocationid");
        }
        // The serial record's lot, dates, owner, keeper, assistant property, stock type, status,
        // warehouse and location replace the row's out-side values.
        setValue("lotid", lotid, rowIndex);
        setValue("lotnumber", lotnum, rowIndex);
        setValue("productdate", productdate, rowIndex);
        setValue("expiredate", effectivedate, rowIndex);

        setValue("outownertype", ownertype, rowIndex);
        setValue("outownerid", ownerid, rowIndex);
        setValue("outkeepertype", keepertype, rowIndex);
        setValue("outkeeperid", keeperid, rowIndex);
        setValue("auxptyid", auxptyid, rowIndex);
        setValue("outstocktypeid", channelstocktypeid, rowIndex);
        setValue("outstockstatusid", channelstockstatusid, rowIndex);
        // Setting the out warehouse can also clear the out location through the outwarehouseid
        // case; the location from the serial is set on the next line.
        setValue("outwarehouseid", channelstockid, rowIndex);
        setValue("outlocationid", channellocationid, rowIndex);
        triggerChangeEvent = true;
    }

    /**
     * 获取适销商品
     *
     * @return
     */
    private List<Object> getMarketItemIds() {

        List<QFilter> filters = getItemFilter();
        // At most 99999 item ids are returned for the picker.
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    /**
     * 调出渠道取当前用户授权的渠道
     *
     * @return
     */
    private QFilter getCommonOwnerFilter() {

        // Returns the filter for the channels the current user is authorized for, used to limit
        // the out channel.
        return CUserHelper.getAuthorizedChannelFilter();

    }

    /**
     * 判断调入渠道是否为空
     *
     * @return
     */
    private boolean isNullInChannel() {

        // Each isNull check shows its tip itself, so callers only cancel the lookup.
        DynamicObject dynObj = getF7Value("inchannelid");
        if (dynObj == null) {
            getView().showTipNotification("请先选择调入渠道。");
            return true;
        }
        return false;
    }

    /**
     * 判断调出渠道是否为空
     *
     * @return
     */
    public boolean isNullOutChannel() {

        DynamicObject dynObj = getF7Value("outchannelid");
        if (dynObj == null) {
            getView().showTipNotification("请先选择调出渠道。");
            return true;
        }
        return false;
    }

    /**
     * 设置商品单位
     *
     * @param e
     */
    private void setUnitIdF7Select(BeforeF7SelectEvent e, int rowIndex) {

        if (isNullItemId(rowIndex)) {
            e.setCancel(true);
            return;
        }
        Object materialId = getF7PKValue("materialid", rowIndex);
        Object baseUnitId = getF7PKValue("baseunit", rowIndex);

        // The selectable units are the material's assistant units for its base unit, with the "1"
        // flag passed to the query helper; an empty material or base unit is passed as 0.
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(null == materialId ? 0L : Long.valueOf(materialId.toString()),
                null == baseUnitId ? 0L : Long.valueOf(baseUnitId.toString()), "1");

        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);

    }

    /**
     * 判断商品id是否为空
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullItemId(int rowIndex) {

        // A row without an item shows a tip and returns true, so the unit lookup is cancelled.
        DynamicObject dynObj = getF7Value("itemid", rowIndex);

        if (dynObj == null) {
            getView().showTipNotification("请先选择商品编码。");
            return true;
        }
        return false;
    }

    /**
     * 判断调出仓库是否为空
     *
     * @return
     */
    private boolean isNullOutWarehouse(int rowIndex) {

        // Used by the out location lookup, which needs the row's out warehouse.
        DynamicObject dynObj = getF7Value("outwarehouseid", rowIndex);
        if (dynObj == null) {
            getView().showTipNotification("请先选择调出仓库。");
            return true;
        }
        return false;
    }

    /**
     * 判断调入仓库是否为空
     *
     * @return
     */
    private boolean isNullInWarehouse(int rowIndex) {

        // Used by the in location lookup, which needs the row's in warehouse.
        DynamicObject dynObj = getF7Value("inwarehouseid", rowIndex);
        if (dynObj == null) {
            getView().showTipNotification("请先选择调入仓库。");
            return true;
        }
        return false;
    }

    /**
     * 适销商品的过滤
     *
     * @return
     */
    private List<QFilter> getItemFilter() {

        // The sale org and out channel come from the header; an empty field gives 0.
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long channelId = DynamicObjectUtils.getPkValue(getF7Value("outchannelid"));

        List<QFilter> allQFilters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, 0L, channelId);

        // When the helper returns no filters, a single id = 0 condition is used so the query still
        // has a filter.
        if (allQFilters == null) {
            allQFilters = new ArrayList<>(1);
            allQFilters.add(new QFilter("id", "=", 0));
        }
        return allQFilters;
    }

    /**
     * 获取授权渠道、调拨单来源渠道及其下级渠道的id
     *
     * @return
     */
    private Set<Long> getUnderChannelIds() {

        // Starts from the authorized channel ids and adds the bill's source channel.
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
        long transChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("transbillchannelid"));
        channelIdList.add(transChannelId);
        // remove(0L) removes the Long value 0 rather than the element at index 0, so an empty
        // source channel is dropped.
        channelIdList.remove(0L);
        QFilter qFilter = new QFilter("id", "in", channelIdList);
        DynamicObjectCollection query = QueryServiceHelper.query("ocdbd_channel", "longid", qFilter.toArray());
        // Each channel's longid is read so its descendants can be found by prefix.
        List<String> channelLongIds = query.stream().map(r -> r.getString("longid")).collect(Collectors.toList());

        QFilter underFilter = null;
        int count = 0;
        Set<Long> channelIdSet = new HashSet<>(0);
        channelIdSet.addAll(channelIdList);
        for (String channelLongId : channelLongIds) {

            if (underFilter == null) {

                underFilter = new QFilter("longid", "like", channelLongId + ".%");
            } else {

                underFilter.or("longid", "like", channelLongId + ".%");
            }

            // The OR filter is flushed every 101 patterns, since the test runs before count grows.
            // Example: 250 longids are queried as 101, 101 and then 48 in the final query below.
            if (count++ >= 100) {

                List<Object> underChannelPks = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", underFilter.toArray(),
                        null, -1);
                Set<Long> underChannelIdSet = underChannelPks.stream().map(r -> (Long) r).collect(Collectors.toSet());
                channelIdSet.addAll(underChannelIdSet);
                count = 0;
                underFilter = null;
            }
        }

        // Patterns left over after the last full batch are queried here.
        if (underFilter != null) {

            List<Object> underChannelPks = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", underFilter.toArray(),
                    null, -1);
            Set<Long> underChannelIdSet = underChannelPks.stream().map(r -> (Long) r).collect(Collectors.toSet());
            channelIdSet.addAll(underChannelIdSet);
        }

        // The result holds the listed channels and their descendants with no duplicates; the
        // caller then removes the out channel.
        return channelIdSet;
    }

    /**
     * 根据单据类型参数 设置调拨单业务类型
     */
    private void setBillTransBillType() {

        DynamicObject billType = getF7Value("billtypeid");
        if (null != billType) {

            // The bill type's parameters are read for ococic_transbill; each value below is copied
            // only when present, so a missing one keeps the form's value.
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ococic_transbill",
                    billType.getLong("id"));
            if (billTypeParam != null) {

                String businesstype = billTypeParam.getString("transbilltype");
                if (businesstype != null) {

                    setValue("transbilltype", businesstype);
                    // Any transfer type other than 0 clears the in channel, since only type 0 ties
                    // the in channel to the out channel in beforeF7Select.
                    if (!"0".equals(businesstype)) {

                        setValue("inchannelid", null);
                    }
                }

                String transmode = billTypeParam.getString("transmode");
                if (transmode != null) {

                    setValue("transmode", transmode);
                }

                DynamicObject datasources = billTypeParam.getDynamicObject("datasources");
                if (datasources != null) {

                    setValue("datasources", datasources);
                }

                // A blank driver is not copied, so the current driver remains.
                String transbillDriver = billTypeParam.getString("transbilldriver");
                if (StringUtils.isNotBlank(transbillDriver)) {

                    setValue("transbilldriver", transbillDriver);
                }
            }
        }
    }

    /**
     * 设置调拨单来源渠道
     */
    private void setTransBillChannel() {

        String transbillDriver = (String) getModel().getValue("transbilldriver");
        long transbillChannelId = 0L;
        long parent = 0L;
        // Driver B takes the in channel; A and any other value take the out channel.
        switch (transbillDriver) {
            case "A":
            default:

                DynamicObject outChannel = getF7Value("outchannelid");
                long outChannelId = 0L;
                if (outChannel != null) {
                    outChannelId = outChannel.getLong("id");
                    parent = outChannel.getLong("parent_id");
                }

                // The source channel is the out channel's parent, or the channel itself when it
                // has none. Example: channel 30 with parent 10 gives 10, and channel 10 with no
                // parent gives 10.
                transbillChannelId = parent == 0 ? outChannelId : parent;
                break;
            case "B":

                DynamicObject inChannel = getF7Value("inchannelid");
                long inChannelId = 0L;
                if (inChannel != null) {
                    inChannelId = inChannel.getLong("id");
                    parent = inChannel.getLong("parent_id");
                }
                // The same rule applies to the in channel.
                transbillChannelId = parent == 0 ? inChannelId : parent;
                break;
        }

        // With no channel chosen the result is zero and the field is cleared.
        setValue("transbillchannelid", transbillChannelId == 0 ? null : transbillChannelId);
    }
}
