/*
 * Drives a mobile home page with a tab-like menu. Each menu key has a plain control and a
 * selected-style control named key plus "_s", and the model field selectedindex records which key
 * is shown as selected. After binding, an open-form operation is invoked for the sale order or
 * home key, and beforeDoOperation swaps control visibility for each open-form operation. On the
 * mall home entity, new data first checks a system parameter and, when the mall is off, shows a
 * confirm whose callback logs out.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 首页
 *
 */
public class HomeIndexPlugin extends OcdmaFormMobPlugin {

    public static final String SELECTED_INDEX = "selectedindex";

    public static final String KEY_HOME = "home";

    public static final String KEY_SALEORDER = "saleorder";

    public static final String KEY_MALL = "mall";

    public static final String KEY_CART = "cart";

    public static final String KEY_MINE = "mine";

    public static final String SUFFIX = "_s";

    private static final String page_saleorder_add = "ocdma_saleorder_add";

    /**
     * Example: "cart" gives "cart_s", the control shown while cart is the selected key.
     */
    private String getSelectedStyleKey(String key) {
        return key + SUFFIX;
    }

    /**
     * 灰度发布判断
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the entity ocdma_mallhomeindex is gated; other home entities go straight to the
        // cart badge.
        if ("ocdma_mallhomeindex".equals(this.getView().getEntityId())) {
            if (!SysParamsUtil.isEnableMall()) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("logout", this);
                this.getView().showConfirm("灰度发布中，未开通服务，不能使用！", MessageBoxOptions.OK, ConfirmTypes.Default,
                    confirmCallBacks);
                // Returning here skips setCartBadgeInfo, so the badge is not loaded when the
                // service is off.
                return;
            }
        }
        this.setCartBadgeInfo();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "logout":
                // Matches the "logout" callback id given to the confirm in afterCreateNewData.
                logout(this.getView().getEntityId());
                break;
            default:
                break;
        }
        super.confirmCallBack(evt);
    }

    /**
     * 销售管家页面新增成功后，会切换到首页，此时需要显示首页的菜单按钮选中状态为销售管家
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        Object fromPage = customParams.get("fromPage");
        // Any other or absent fromPage value falls back to selecting home.
        if (StringUtils.isNotNull(fromPage) && page_saleorder_add.equals(fromPage.toString())) {
            this.getView().invokeOperation(KEY_SALEORDER);
        } else {
            this.getView().invokeOperation(KEY_HOME);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (source instanceof OpenForm) {
            OpenForm openForm = (OpenForm) source;
            String key = openForm.getOperateKey();
            changeButtonVisible(key);
        }
    }

    private void changeButtonVisible(String currKey) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String selectedKey = (String) model.getValue(SELECTED_INDEX);
        // Re-selecting the current key leaves visibility and the field unchanged.
        if (selectedKey.equals(currKey)) {
            return;
        }

        // Hides the new key's plain control and the old key's selected style, then shows the
        // reverse; e.g. moving from home to cart hides cart and home_s, and shows cart_s and home.
        view.setVisible(false, currKey, getSelectedStyleKey(selectedKey));
        view.setVisible(true, getSelectedStyleKey(currKey), selectedKey);

        // Storing the new key lets the next switch undo exactly this one.
        model.setValue(SELECTED_INDEX, currKey);
    }
}
