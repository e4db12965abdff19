/*
 * A mobile dialog for the extra details of one transfer bill line. Its fields are filled from the
 * parent form's custom parameters before binding, and dependent fields such as the default
 * location and the lot dates are kept in step as the user edits. Warehouse and location pickers
 * are limited by the chosen channel or warehouse. On save, every value is packed into JSON,
 * returned to the parent and the dialog closes. Field reactions run only while the inherited
 * triggerChangeEvent flag is set.
 */
package kd.occ.ocdma.formplugin.transbill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.form.control.Control;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class TransBillMorePlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(TransBillMorePlugin.class);
    /**
     * Key of the save button, used both to register its click listener and to route the click.
     */
    private static final String BTNSAVE = "btnsave";


    /**
     * Registers this class as the F7 listener on the four warehouse and location fields, so that
     * beforeF7Select runs before each of their pickers opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNSAVE);
        addF7Listener(this,"outwarehouseid","outlocationid","inwarehouseid","inlocationid");
    }

    /**
     * The fields are filled here, before binding, so the first render already shows the parent's
     * values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initInfo();
    }

    /**
     * Handles three cases: a flex sub-field of the auxiliary property, a warehouse change on the
     * out or in side, and a lot number change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();

        // Flex sub-fields report names that start with "$$", and the part before "__" names the
        // owning flex field, so a name such as "$$auxptyid__x" splits to "$$auxptyid".
        if(key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
            getAuxptyId();
        }else if(key.equals("outwarehouseid")){
            DynamicObject warehouse=(DynamicObject)this.getValue("outwarehouseid");
            // When the new warehouse enables locations, its default location is written, which is
            // null when the warehouse has no id or no enabled default. Otherwise the location is
            // cleared so one from the previous warehouse does not remain.
            boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");
            if(enableLocation){
                this.setValue("outlocationid",getDefaultLocation(DynamicObjectUtils.getPkValue(warehouse)));
            }else{
                this.setValue("outlocationid",null);
            }
        }else if(key.equals("inwarehouseid")){
            DynamicObject warehouse=(DynamicObject)this.getValue("inwarehouseid");
            // Same rule as the out side, applied to the in warehouse and in location.
            boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");
            if(enableLocation){
                this.setValue("inlocationid",getDefaultLocation(DynamicObjectUtils.getPkValue(warehouse)));
            }else{
                this.setValue("inlocationid",null);
            }
        }else if(key.equals("lotnumber")){
            // All three results start as null, so a missing item, an empty lot number or an
            // unknown lot clears the lot and both dates.
            Object productdate =null;
            Object expiredate=null;
            DynamicObject lot=null;
            long itemid = DynamicObjectUtils.getPkValue((DynamicObject)this.getValue("itemid"));
            String lotnumber = String.valueOf((Object) this.getValue("lotnumber"));
            // The lookup runs only when the item has a positive id and a lot number is present.
            if (itemid > 0 && StringUtil.isNotEmpty(lotnumber)) {
                QFilter qFilter = new QFilter("itemid", "=", itemid);
                qFilter.and("number", "=", lotnumber);
                qFilter.and("enable", "=", "1");
                // Only an enabled lot with this item and number is loaded.
                lot = BusinessDataServiceHelper.loadSingle("ococic_lot", "productdate,expiredate", qFilter.toArray());

                if (lot != null) {
                    DynamicObjectCollection lotDate = lot.getDynamicObjectCollection("ococic_lotdate");
                    // The dates come from the first row of the lot's date entry, and stay null
                    // when that entry is empty.
                    if (lotDate.size() > 0) {
                        productdate = lotDate.get(0).get("productdate");
                        expiredate = lotDate.get(0).get("expiredate");
                    }
                }
            }
            // Written unconditionally so stale lot data from an earlier number is overwritten.
            this.setValue("lotid",lot);
            this.setValue("productdate",productdate);
            this.setValue("expiredate",expiredate);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTNSAVE:
                returnToEditParent();
                break;
        }


    }

    /**
     * Narrows each picker. Warehouses are limited to those owned by the out or in channel, and
     * locations to those of the chosen out or in warehouse. With no channel or warehouse chosen,
     * the id list is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "outwarehouseid": {
                List<Long> warehouseIds = getIdsFromOcocicWareHouse("outchannelid");
                QFilter filter = new QFilter("id", "in", warehouseIds);
                F7Utils.addF7Filter(e, filter);
                break;
            }
            case "outlocationid": {
                List<Long> locationIds = getIdsFromOcocicLocation("outwarehouseid");
                QFilter filter = new QFilter("id", "in", locationIds);
                F7Utils.addF7Filter(e, filter);
                break;
            }
            case "inwarehouseid": {
                List<Long> warehouseIds = getIdsFromOcocicWareHouse("inchannelid");
                QFilter filter = new QFilter("id", "in", warehouseIds);
                F7Utils.addF7Filter(e, filter);
                break;
            }
            case "inlocationid": {
                List<Long> locationIds = getIdsFromOcocicLocation("inwarehouseid");
                QFilter filter = new QFilter("id", "in", locationIds);
                F7Utils.addF7Filter(e, filter);
                break;
            }
        }

    }

    /**
     * 回传数据给父页面
     */
    private void returnToEditParent() {
        // 返回数据给父页面
        JSONObject resultJson = new JSONObject();

        // Reference fields are read through their _id-suffixed keys, while type fields such as
        // outownertype are read directly.
        resultJson.put("auxptyid", this.getValue("auxptyid_id"));
        resultJson.put("lotnumber", this.getValue("lotnumber"));
        resultJson.put("lotid", this.getValue("lotid_id"));

        // Dates are sent as formatted text, or as an empty string when unset.
        String productdatestr="";
        Date productdate = this.getDateFieldValue("productdate");
        if(productdate!=null){
            productdatestr=DateUtil.getDateTimeFormat(productdate);
        }
        resultJson.put("productdate",productdatestr);

        String expiredatestr="";
        Date expiredate = this.getDateFieldValue("expiredate");
        if(expiredate!=null){
            expiredatestr=DateUtil.getDateTimeFormat(expiredate);
        }
        resultJson.put("expiredate", expiredatestr);

        resultJson.put("outwarehouseid", this.getValue("outwarehouseid_id"));
        resultJson.put("outlocationid", this.getValue("outlocationid_id"));
        resultJson.put("outstocktypeid", this.getValue("outstocktypeid_id"));
        resultJson.put("outstockstatusid", this.getValue("outstockstatusid_id"));
        resultJson.put("outownertype", this.getValue("outownertype"));
        resultJson.put("outownerid", this.getValue("outownerid_id"));
        resultJson.put("outkeepertype", this.getValue("outkeepertype"));
        resultJson.put("outkeeperid", this.getValue("outkeeperid_id"));
        resultJson.put("outprojectid", this.getValue("outprojectid_id"));


        resultJson.put("inwarehouseid", this.getValue("inwarehouseid_id"));
        resultJson.put("inlocationid", this.getValue("inlocationid_id"));
        resultJson.put("instocktype", this.getValue("instocktype_id"));
        resultJson.put("instockstatus", this.getValue("instockstatus_id"));
        resultJson.put("inownertype", this.getValue("inownertype"));
        resultJson.put("inownerid", this.getValue("inownerid_id"));
        resultJson.put("inkeepertype", this.getValue("inkeepertype"));
        resultJson.put("inkeeperid", this.getValue("inkeeperid_id"));
        resultJson.put("inprojectid", this.getValue("inprojectid_id"));

        // The data is handed back before the view closes; closing first would leave nothing to
        // return it from.
        this.getView().returnDataToParent(resultJson);
        this.getView().close();
    }

    /**
     * 初始化信息
     */
    private void initInfo() {
        // Each field takes the parameter of the same key, and a key absent from the parameters
        // sets the field to null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.setValue("itemid", customParams.get("itemid"));
        this.setValue("materialid", customParams.get("materialid"));
        this.setValue("unitid", customParams.get("unitid"));
        this.setValue("qty", customParams.get("qty"));
        this.setValue("thumbnail", customParams.get("thumbnail"));
        this.setValue("auxptyid", customParams.get("auxptyid"));

        this.setValue("lotnumber", customParams.get("lotnumber"));
        this.setValue("lotid", customParams.get("lotid"));
        this.setValue("productdate", customParams.get("productdate"));
        this.setValue("expiredate", customParams.get("expiredate"));
        // The channel fields set here later decide which warehouses the pickers offer.
        this.setValue("outchannelid", customParams.get("outchannelid"));
        this.setValue("outwarehouseid", customParams.get("outwarehouseid"));
        this.setValue("outlocationid", customParams.get("outlocationid"));
        this.setValue("outstocktypeid", customParams.get("outstocktypeid"));
        this.setValue("outstockstatusid", customParams.get("outstockstatusid"));
        this.setValue("outownertype", customParams.get("outownertype"));
        this.setValue("outownerid", customParams.get("outownerid"));
        this.setValue("outkeepertype", customParams.get("outkeepertype"));
        this.setValue("outkeeperid", customParams.get("outkeeperid"));
        this.setValue("outprojectid", customParams.get("outprojectid"));
        this.setValue("inchannelid", customParams.get("inchannelid"));
        this.setValue("inwarehouseid", customParams.get("inwarehouseid"));
        this.setValue("inlocationid", customParams.get("inlocationid"));
        this.setValue("instocktype", customParams.get("instocktype"));
        this.setValue("instockstatus", customParams.get("instockstatus"));
        this.setValue("inownertype", customParams.get("inownertype"));
        this.setValue("inownerid", customParams.get("inownerid"));
        this.setValue("inkeepertype", customParams.get("inkeepertype"));
        this.setValue("inkeeperid", customParams.get("inkeeperid"));
        this.setValue("inprojectid", customParams.get("inprojectid"));

        this.setValue("id", customParams.get("id"));

    }

    /**
     * 获取ococic_warehouse的主键
     *
     * @param channelidkey
     * @return
     */
    private List<Long> getIdsFromOcocicWareHouse(String channelidkey) {
        // Returns the ids of warehouses owned by the channel in the given field that have status
        // "C" and are enabled, or an empty list when no channel is chosen.
        List<Long> ids = new ArrayList<>();
        DynamicObject channel = (DynamicObject) this.getValue(channelidkey);
        long channelId = DynamicObjectUtils.getPkValue(channel);
        // A primary key of 0 is treated as no channel selected.
        if (channelId == 0L) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection results = QueryServiceHelper.query("ococic_warehouse", "id", filter.toArray());
        if (!CollectionUtils.isEmpty(results)) {
            for (DynamicObject result : results) {
                ids.add(result.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 获取库位的主键
     *
     * @param warehouseidkey
     * @return
     */
    private List<Long> getIdsFromOcocicLocation(String warehouseidkey) {
        // Returns the ids of enabled locations in the warehouse held by the given field, or an
        // empty list when no warehouse is chosen.
        List<Long> ids = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getValue(warehouseidkey);
        long warehouseId = DynamicObjectUtils.getPkValue(warehouse);
        if (warehouseId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("warehouseid", "=", warehouseId);
        filter.and("enable", "=", "1");
        DynamicObjectCollection results = QueryServiceHelper.query("ococic_location", "id", filter.toArray());
        if (!CollectionUtils.isEmpty(results)) {
            for (DynamicObject result : results) {
                ids.add(result.getLong("id"));
            }
        }
        return ids;
    }
    /**
     * 获取辅助属性ID
     */
    private long getAuxptyId() {
        // Builds the full flex data from the auxiliary-property control's own model, saves it,
        // writes the saved id back to the field and returns it.
        FlexEdit flexEdit = (FlexEdit) this.getControl("auxptyid");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();
        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(dataEntityType, dataEntity);
        // The current flex combination is saved and its id written to the header field "auxptyid",
        // so the field holds a stored id rather than loose sub-values.
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);
        this.setValue("auxptyid",id);
        return id;
    }

    /**
     * 获取仓库中默认的库位
     *
     * @param channelWarehouseId 仓库ID
     */
    private DynamicObject getDefaultLocation(long channelWarehouseId) {
        // A non-positive id means no warehouse, so no query is made.
        if (channelWarehouseId <= 0) {
            return null;
        }
        QFilter filter = new QFilter("warehouseid", "=", channelWarehouseId);
        filter.and("isdefault", "=", true);
        filter.and("enable", "=", "1");

        // Loads one matching record with only its id.
        return BusinessDataServiceHelper.loadSingle("ococic_location", "id", filter.toArray());
    }

}
