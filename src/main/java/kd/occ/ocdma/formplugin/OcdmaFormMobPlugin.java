/*
 * Base class for the mobile ordering plugins. It adds setValue overloads that control change
 * events, and shortcuts for F7 keys, booleans, visibility and enablement. It also provides page
 * services that read or write shared data: logout with closing of an ancestor page, filling user
 * info, order-count and cart badges, the current supply relation, order-quantity checks, the
 * default line type, and a per-bill edit lock kept in ocbase_datamutex and the page cache.
 */
package kd.occ.ocdma.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 订货端移动插件基类
 *
 */
public class OcdmaFormMobPlugin extends OcbaseFormMobPlugin {

    /**
     * The inherited triggerChangeEvent flag is switched for a single write and restored in
     * finally, so an exception cannot leave events switched off. initUser passes false to fill
     * fields without firing change handling.
     */
    public void setValue(String key, Object value, boolean fireChange) {
        boolean saved = triggerChangeEvent;
        triggerChangeEvent = fireChange;
        try {
            this.setValue(key, value);
        } finally {
            triggerChangeEvent = saved;
        }
    }

    /**
     * Same as the header overload, but for one entry row.
     */
    public void setValue(String key, Object value, int row, boolean fireChange) {
        boolean saved = triggerChangeEvent;
        triggerChangeEvent = fireChange;
        try {
            this.setValue(key, value, row);
        } finally {
            triggerChangeEvent = saved;
        }
    }

    public Object getEntryF7PKValue(String entry, String key, int row) {
        DynamicObject value = this.getEntryF7Value(entry, key, row);
        // Returns null when the F7 field is empty.
        return value == null ? null : value.getPkValue();
    }

    public boolean getBooleanValue(String key) {
        // Returns false for null or any non-Boolean value.
        return Boolean.TRUE.equals(this.getValue(key));
    }

    public boolean getBooleanValue(String key, int row) {
        return Boolean.TRUE.equals(this.getValue(key, row));
    }

    public String getModelName() {
        return this.getModel().getDataEntityType().getName();
    }

    public void setVisible(String... keys) {
        this.getView().setVisible(Boolean.TRUE, keys);
    }

    public void setDisVisible(String... keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
    }

    public void setEnable(int row, String... keys) {
        this.getView().setEnable(Boolean.TRUE, row, keys);
    }

    public void setUnEnable(int row, String... keys) {
        this.getView().setEnable(Boolean.FALSE, row, keys);
    }

    /**
     * 退出登录：清除当前用户的登录信息，关闭该首页
     */
    public void logout(String entityId) {
        // Logs the user out first, then climbs from this view to the ancestor whose entity id
        // equals entityId. If no ancestor matches, the current view is closed instead.
        B2BUserHelper.logout();
        IFormView view = this.getView();
        while (view != null && !entityId.equals(view.getEntityId())) {
            view = view.getParentView();
        }
        (view == null ? this.getView() : view).close();
    }

    /**
     * 用户信息：名称、手机、头像，只填表单上有的字段
     */
    public void initUser() {
        DynamicObject user = UserUtil.getUserInfo();
        if (user == null) {
            return;
        }
        // Each pair maps a form field to a user field; for example, the form's avatar takes the
        // user's picturefield.
        String[][] fields = { { "username", "name" }, { "phone", "phone" }, { "avatar", "picturefield" } };
        for (String[] field : fields) {
            // Only fields present on this form's entity are set, so a page lacking one of them is
            // not affected.
            if (this.getModel().getDataEntityType().getProp(field[0]) != null) {
                this.setValue(field[0], user.get(field[1]), false);
            }
        }
    }

    /**
     * 我的订单：已提交、待发货、待收货的订单数
     */
    public void initOrder() {
        long channelId = B2BUserHelper.getLoginChannelId();
        // Each key is both a control key and, upper-cased, a bill status. For example, control "b"
        // shows the count of the channel's orders in status B. One query runs per status.
        for (String key : new String[] { "b", "c", "d" }) {
            QFilter filter = new QFilter("orderchannelid", "=", channelId);
            filter.and("billstatus", "=", key.toUpperCase());
            int count = QueryServiceHelper.queryPrimaryKeys("ocbsoc_saleorder", filter.toArray(), null, -1).size();
            this.getView().getControl(key).setBadgeInfo(String.valueOf(count));
        }
    }

    /**
     * 当前供货方：登录信息中的供货关系，否则当前渠道默认启用的供货关系，没有返回0
     */
    public long getChannelAuthorize() {
        // A supplier stored in the login info takes precedence over any lookup.
        long supplierId = B2BUserHelper.getLoginSupplierId();
        if (supplierId != 0) {
            return supplierId;
        }
        QFilter filter = new QFilter("orderchannel", "=", B2BUserHelper.getLoginChannelId());
        filter.and("enable", "=", "1");
        // Sorting by isdefault descending puts a default enabled authorization first; otherwise
        // the first enabled one is used. The value returned is the authorization's own primary
        // key.
        DynamicObject[] auths = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "id", filter.toArray(), "isdefault desc");
        return auths.length == 0 ? 0L : (Long) auths[0].getPkValue();
    }

    /**
     * 购物车角标：当前用户购物车的行数，显示在首页的购物车按钮上
     */
    public void setCartBadgeInfo() {
        // Counts every cart row of the current user, whatever the item.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        int count = QueryServiceHelper.queryPrimaryKeys("ocdma_cartentity", filter.toArray(), null, -1).size();
        IFormView view = this.getView();
        // Finds the nearest view, itself included, whose entity id ends with "homeindex". Both
        // ocdma_homeindex and ocdma_mallhomeindex match.
        while (view != null && !view.getEntityId().endsWith("homeindex")) {
            view = view.getParentView();
        }
        if (view != null) {
            view.getControl("cart").setBadgeInfo(String.valueOf(count));
            // The badge is set on another view, so that view's pending actions are sent through
            // the current view.
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 订货数量校验：按订货量规则（起订量、默认/递增数量）检查，合格返回空串，否则返回"提示&允许的数量"
     */
    public String getOrderQuantityMsg(int row, String unitName, BigDecimal qty, boolean isAdd) {
        DynamicObject entry = this.getModel().getEntryRowEntity("itementry", row);
        // A missing row or a zero quantity passes with an empty string; only negative quantities
        // are rejected as such.
        if (entry == null || qty.signum() == 0) {
            return "";
        }
        // The rule is looked up by sales org, channel, item, unit and auxiliary property, using
        // this page's cache.
        Map<String, BigDecimal> rule = OrderQuantityUtil.getOrderQuantityRlue(
                DynamicObject.toLong(this.getModel().getValue("saleorgid_id")),
                DynamicObject.toLong(this.getModel().getValue("orderchannelid_id")), entry.getLong("itemid_id"),
                entry.getLong("unit_id"), entry.getLong("auxptyid_id"), this.getPageCache());
        BigDecimal minQty = rule.get("minqty");
        BigDecimal stepQty = rule.get("qty");
        String msg;
        BigDecimal allowQty;
        if (qty.signum() < 0) {
            msg = "商品数量必须大于0。";
            // The suggestion is the minimum if it is positive, else the step if positive, else 1.
            allowQty = minQty.signum() > 0 ? minQty : stepQty.signum() > 0 ? stepQty : BigDecimal.ONE;
        } else if (qty.compareTo(minQty) < 0) {
            msg = String.format("商品起订量为%s%s。", minQty.stripTrailingZeros().toPlainString(), unitName);
            allowQty = minQty;
        } else if (stepQty.signum() > 0 && qty.subtract(minQty).remainder(stepQty).signum() != 0) {
            msg = String.format("商品数量需按%s%s递增。", stepQty.stripTrailingZeros().toPlainString(), unitName);
            // Adding rounds up and reducing rounds down. With minimum 5, step 3, qty 10: 5/3
            // rounds to 2 when adding, giving 11, or to 1 when reducing, giving 8.
            BigDecimal times = qty.subtract(minQty).divide(stepQty, 0, isAdd ? RoundingMode.CEILING : RoundingMode.FLOOR);
            allowQty = minQty.add(times.multiply(stepQty));
            // For example, minimum 0, step 3, qty 2 when reducing gives 0 steps and 0, so the step
            // 3 is suggested instead.
            if (allowQty.signum() <= 0) {
                allowQty = stepQty;
            }
        } else {
            return "";
        }
        // The message and the suggested quantity are joined with "&", for example "...&11".
        return msg + "&" + allowQty.stripTrailingZeros().toPlainString();
    }

    /**
     * 默认订单行类型：启用且设为默认的订单行类型，没有返回0
     */
    public long getDefaultOrderlinetypeId() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("isdefault", "=", Boolean.TRUE);
        // Returns the id of one enabled default line type, or 0 if none exists.
        DynamicObject lineType = QueryServiceHelper.queryOne("ocdbd_orderlinetype", "id", filter.toArray());
        return lineType == null ? 0L : lineType.getLong("id");
    }

    /**
     * 单据数据锁：本页面取得（或已持有）返回true；被其他页面持有时返回false（tip时提示）。锁记录在页面缓存 datamutex
     */
    public boolean createDataMutex(String entityId, String billNo, String billId, boolean tip) {
        QFilter filter = new QFilter("entity", "=", entityId);
        filter.and("billid", "=", billId);
        DynamicObject lock = QueryServiceHelper.queryOne("ocbase_datamutex", "pageid", filter.toArray());
        // A lock for this entity and bill owned by a different page id refuses the request,
        // showing a tip only when tip is true.
        if (lock != null && !this.getView().getPageId().equals(lock.getString("pageid"))) {
            if (tip) {
                this.getView().showTipNotification(String.format("单据%s正在被其他用户修改，请稍后再试。", billNo));
            }
            return false;
        }
        // With no lock, one is saved under this page id. A lock already owned by this page is
        // reused without writing a new record.
        if (lock == null) {
            DynamicObject newLock = BusinessDataServiceHelper.newDynamicObject("ocbase_datamutex");
            newLock.set("entity", entityId);
            newLock.set("billid", billId);
            newLock.set("billno", billNo);
            newLock.set("pageid", this.getView().getPageId());
            OperationServiceHelper.executeOperate("save", "ocbase_datamutex", new DynamicObject[] { newLock },
                    OperateOption.create());
        }
        // The page cache keeps "entity/billid" so this page can later find the lock it holds.
        this.getPageCache().put("datamutex", entityId + "/" + billId);
        return true;
    }

    /**
     * 设置分录单元格背景色
     */
    public void setCellBackColor(String entryKey, String fieldKey, int row, String color) {
        // The control under entryKey must be a CardEntry, or the assignment fails.
        CardEntry cardEntry = this.getControl(entryKey);
        Map<String, Object> properties = new HashMap<>(1);
        properties.put("backcolor", color);
        cardEntry.setCustomProperties(fieldKey, row, properties);
    }

    /**
     * 设置字段是否必录
     */
    public void setMustInput(String key, boolean mustInput) {
        FieldEdit fieldEdit = this.getControl(key);
        fieldEdit.setMustInput(mustInput);
    }
}
