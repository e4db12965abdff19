/*
 * Fills a mobile "mine" page's channel and supplier fields from the login context, limits their
 * pickers, keeps the login info in step when either field changes, and handles clicks on the order
 * shortcuts and logout. The channel field comes first. The supplier picker is filtered by it and
 * refused while it is empty, and a channel change reselects the supplier before the login info is
 * updated. An order shortcut opens the sale order list inside the parent view's "show" container,
 * passing the clicked key as "opkey". It then switches the parent's tab controls from "mine" to
 * "saleorder" and pushes those parent changes to the client.
 */
package kd.occ.ocdma.formplugin.mine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class MinePlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    private static final String F_channelid = "channelid";
    private static final String F_supplierid = "supplierid";
    /**
     * Keys of the four order shortcuts; click forwards each one unchanged as the "opkey" custom
     * parameter of the sale order list.
     */
    private static final String op_moreorder = "tp_all";
    private static final String op_unreceiveorder = "d";
    private static final String op_unshiporder = "c";
    private static final String op_submitorder = "b";
    private static final String op_logout = "logout";
    private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";

    @Override
    public void afterCreateNewData(EventObject e) {
        initUser();
        long channelId = B2BUserHelper.getLoginChannelId();
        this.setValue(F_channelid, channelId, false);
        // A zero result means no supply relation, and the supplier field is then left unset.
        long supplyRelationId=this.getChannelAuthorize();
        if (supplyRelationId != 0) {
            this.setValue(F_supplierid, supplyRelationId, false);
        }
        // Runs after both fields are filled, so the order section is set up with the channel and
        // any supplier already in the model.
        initOrder();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance serves both pickers; beforeF7Select tells them apart by property
        // name.
        this.addF7Listener(this, F_channelid, F_supplierid);
        this.addClickListeners(op_moreorder, op_unreceiveorder, op_unshiporder, op_submitorder, op_logout);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case op_moreorder:
            case op_submitorder:
            case op_unreceiveorder:
            case op_unshiporder:
                // Every order shortcut goes through the same branch; only the opkey value differs.
                IFormView parentView = this.getView().getParentView();
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                mobileBillShowParameter.getOpenStyle().setTargetKey("show");
                mobileBillShowParameter.setFormId(OCDMA_SALEORDER_LIST);
                mobileBillShowParameter.setCustomParam("opkey", key);
                parentView.showForm(mobileBillShowParameter);

                String currKey = "saleorder";
                String selectedKey = "mine";
                // Swaps visibility of the plain and "_s" controls of the saleorder and mine tabs,
                // so the parent's tab bar shows saleorder in the state mine had, and saleorder
                // becomes the selected index.
                parentView.setVisible(Boolean.FALSE, currKey, selectedKey + "_s");
                parentView.setVisible(Boolean.TRUE, currKey + "_s", selectedKey);
                IDataModel parentViewModel = parentView.getModel();

                parentViewModel.setValue("selectedindex", currKey);
                // The parent view was changed from this child's click handler, so its pending
                // changes are sent as a form action.
                getView().sendFormAction(parentView);
                break;
            case op_logout:
                // Logout is given the parent form's entity id, not this page's.
                logout(getView().getParentView().getEntityId());
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case F_channelid:
                // The channel picker offers only the user's authorized channels that are also
                // enabled; both filters apply together.
                List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
                List<QFilter> filters = new ArrayList<QFilter>(2);
                filters.add(new QFilter("id", "in", channelIds));
                filters.add(new QFilter("enable", "=", Checked.YES.toString()));
                F7Utils.addF7Filter(e, filters);
                break;
            case F_supplierid:
                Object channel = this.getModel().getValue(F_channelid);
                // With no channel chosen, the supplier picker is cancelled and a tip asks for the
                // channel first, because its filter needs the channel id.
                if (channel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择当前渠道。","MinePlugin_0","occ-ocdma-formplugin"));
                    e.setCancel(true);
                    return ;
                }
                // Only enabled records whose orderchannel is the chosen channel are offered as
                // suppliers.
                QFilter filter = new QFilter("orderchannel", "=", ((DynamicObject) channel).getLong("id"));
                filter.and(new QFilter("enable","=","1"));
                F7Utils.addF7Filter(e, filter);

                break;
            default:

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (!triggerChangeEvent) return;
        triggerChangeEvent = true;
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case F_channelid:
                // Clearing the channel shows a tip and leaves the supplier and login info
                // unchanged.
                if (newValue == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择当前渠道。","MinePlugin_1","occ-ocdma-formplugin"));
                    return ;
                } else {

                    long orderChannelId = ((DynamicObject) newValue).getLong("id");
                    long supplierId = 0;
                    // Loads the channel's enabled authorization records, ordered by isdefault
                    // descending, and takes the first id as the supplier. With two records, one of
                    // them default, the default one is picked. With none, supplierId stays 0 and
                    // the supplier field is cleared.
                    QFilter filter = new QFilter("orderchannel", "=", orderChannelId);
                    filter.and("enable", "=", Checked.YES.toString());
                    String params = String.join(",", "id", "salechannel", "saleorg");
                    DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize",
                            params, filter.toArray(), "isdefault desc ");
                    if ((channelAuthArray != null) && (channelAuthArray.length != 0)) {
                        supplierId = (Long) channelAuthArray[0].get("id");
                    }
                    if (supplierId != 0) {
                        this.setValue(F_supplierid, supplierId, false);
                    } else {
                        this.setValue(F_supplierid, null, false);
                    }
                    // The login info is updated even when supplierId is 0, so the stored supplier
                    // follows the cleared field.
                    B2BUserHelper.updateLoginInfo(orderChannelId, supplierId);

                }
                break;
            case F_supplierid:
                // The channel is read as its primary key and cast to Long; without a channel the
                // supplier change only shows a tip.
                Object f7Value= this.getF7PKValue(F_channelid);
                if (f7Value!=null) {
                    if (newValue == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择供货方。","MinePlugin_2","occ-ocdma-formplugin"));
                        return ;
                    } else {
                        long orderChannelId = (Long) f7Value;
                        long supplierId = ((DynamicObject) newValue).getLong("id");
                        B2BUserHelper.updateLoginInfo(orderChannelId, supplierId);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择当前渠道。","MinePlugin_0","occ-ocdma-formplugin"));
                    return ;
                }



        }
    }


}
