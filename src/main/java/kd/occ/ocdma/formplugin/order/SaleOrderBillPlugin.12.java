package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

DynamicObject order = null;
    private void showCancelmatchPromotionConfirm(String customValue) {

        // The key "cancelmatchPromotion" identifies this confirm in the callback, and customValue
        // is passed back with it.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",

                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
    }

    private void setItemEntityFiledVisible() {
        if (!isView()) {
            boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(getSaleOrgId());
            this.getView().setVisible(isOpenPromotion, new String[] {"promotion_execute_flex"});
        }
    }

    /**
     * 查询渠道的车辆
     */
    private Map<Long, List<Long>> queryVehicle(long orderChannelId)
    {
        QFilter qFilter = new QFilter("channelentryentity.channelid", "=", orderChannelId)
                .and("status", "=", "C")
                .and("enable", "=", EnableStatusEnum.ENABLE.getValue());

        // 车辆状态-已审核"C", 车辆是否启用-是
        DynamicObjectCollection resultCol = QueryServiceHelper.query("ocdbd_vehicle",
                "id,channelentryentity.channelid", qFilter.toArray());
        if (!CollectionUtils.isEmpty(resultCol)) {
            // Vehicle ids are grouped under their channel id, so the map holds at most the queried
            // channel's key.
            return resultCol.stream().collect(Collectors.groupingBy(
                r -> r.getLong("channelentryentity.channelid"),
                Collectors.mapping(r -> r.getLong("id"), Collectors.toList())
            ));
        }
        // An empty map means callers never get null.
        return new HashMap<>(0);
    }

    private DLock createDLock()
    {
        // The page id is in the lock name, so each open page gets its own submit lock.
        return DLock.create("kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin" + getView().getPageId(), "全渠道云移动端订单提交分布式锁");
    }

    private String getNewUuid() {

        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // An order opened from the list keeps its stored uuid. If the row is missing, it falls
        // through to a new global id.
        if ("ocdma_saleorder_list".equals(parentFormId)) {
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
        if(saleChannelId != 0L){
            // A fixed line type is used whenever a sale channel is set. Otherwise the base default
            // applies.
            return 1275450144497713152L;
        }
        return super.getDefaultOrderlinetypeId();
    }
    private void getItemStatusQFilter(List<QFilter> filters, long saleOrgId, long saleChannelId, long orderChannelId){
        boolean isFromOcsaa = this.getIsFromOCSAA();
        QFilter filter = null;
        if(isFromOcsaa){
            // The helper takes "3" when the source app is "4", otherwise "1". The filter is added
            // only if it returns one.
            filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId,orderChannelId,filter,"3");
        }else{
            filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId,orderChannelId,filter,"1");
        }
        if(filter != null){
            filters.add(filter);
        }
    }

    private boolean getIsFromOCSAA(){
        return "4".equals(getSourceApp(this.getView()));
    }
    /**
     * 设置是否参加促销
     */
    private void setIsJoinPromotionByPromotinoEntry()
    {
        DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Only promotion rows with processstatus "1" count, and repeated order entry ids collapse
        // into one.
        Set<Long> orderEntryIdSet = promotionEntryColl.stream()
                .filter(obj -> "1".equals(obj.getString("processstatus")))
                .map(obj -> obj.getLong("orderentryid"))
                .collect(Collectors.toSet());

        for (DynamicObject itemEntryObj : itemEntryColl)
        {
            long entryId = itemEntryObj.getLong("id");
            // seq is 1-based and row indexes are 0-based, so seq 3 updates row 2.
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            // Every item row is written, so rows with no processed promotion are set back to
            // false.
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
            // For example, qty 3 × actualtaxprice 12.50 gives itemamt 37.50.
            this.setValue("itemamt", qty.multiply(actualTaxPrice), rowIndex);
        }
    }

}
