/*
 * Fills a read-only mobile delivery detail view from a delivery record whose id arrives as the
 * "billid" custom parameter. It copies header fields, shows a status label, adds one entry row per
 * delivery line and shows the total delivered quantity. getBillStatus4View turns the stored status
 * code into display text. With no billid, nothing is loaded and only the base class's handling
 * runs.
 */
package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.AuxptyHelper;
import kd.occ.ocbase.common.entity.b2b.Auxpty;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * @description: 订单发货详情
 */
public class DeliveryDetailMobPlugin extends OcdmaFormMobPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String billIdStr = (String) this.getView().getFormShowParameter().getCustomParam("billid");
        if (StringUtils.isNotNull(billIdStr)) {
            // Long.parseLong throws on a non-numeric billid.
            DynamicObject delivery = BusinessDataServiceHelper.loadSingle(Long.parseLong(billIdStr),
                    "ocbsoc_delivery_record");

            // 设置主实体
            getModel().setValue("billno", delivery.get("billno"));
            getModel().setValue("deliverdate", delivery.get("deliverdate"));
            getModel().setValue("owner", delivery.get("owner"));

            // The status is written to a label control rather than to a model field.
            String billStatus = getBillStatus4View(delivery.get("billstatus"));
            MobileControlUtils.LabelSetValue((Label) this.getControl("billstatus"), billStatus);

            BigDecimal totalQty = BigDecimal.ZERO;
            // 设置子实体信息
            DynamicObjectCollection entryList = delivery.getDynamicObjectCollection("deliverydetail");
            if (entryList != null && !entryList.isEmpty()) {

                // Rows are created in one batch, one per delivery line, and line i is written to
                // rowIndexes[i]. A line without an item still gets a row, but the row stays empty
                // and the line adds nothing to the total.
                int[] rowIndexes = getModel().batchCreateNewEntryRow("deliverydetail", entryList.size());
                for (int i = 0; i < entryList.size(); i++) {
                    DynamicObject entry = entryList.get(i);
                    int rowIndex = rowIndexes[i];
                    DynamicObject item = entry.getDynamicObject("item");
                    if (item != null) {
                        setValue("item", item, rowIndex);
                        setValue("unit", entry.get("unit"), rowIndex);
                        setValue("deliverqty", entry.get("deliverqty"), rowIndex);

                        // A line with no auxiliary property id shows "-"; otherwise the name is
                        // looked up by id.
                        long auxptyId = entry.getLong("auxpty_id");
                        String auxpty = "-";
                        if (auxptyId != 0) {
                            Auxpty auxptyInfo = AuxptyHelper.getAuxptyName(auxptyId);
                            auxpty = auxptyInfo.getAuxptyName();
                        }
                        setValue("auxpty_value", auxpty, rowIndex);

                        // The total only sums lines that have an item.
                        totalQty = totalQty.add(entry.getBigDecimal("deliverqty"));
                        // The item is read back from the model row after being set, and its
                        // thumbnail is taken from that value.
                        DynamicObject itemDynObj = (DynamicObject) this.getEntryF7Value("deliverydetail", "item", rowIndex);
                        if (itemDynObj != null) {
                            setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
                        }
                        boolean enableserial = item.getBoolean("enableserial");
                        setValue("enableserial", enableserial, rowIndex);
                        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                        if (!CollectionUtils.isEmpty(subentryentity)) {
                            // Serial numbers are joined with CRLF, one per line; S1 and S2 become
                            // "S1\r\nS2". The field is left unset when the line has none.
                            StringBuilder sb = new StringBuilder();
                            for (DynamicObject subentry : subentryentity) {
                                String serialnumber = subentry.getString("serialnumber");
                                if (sb.length() > 0) {
                                    sb.append("\r\n");
                                }
                                sb.append(serialnumber);
                            }
                            setValue("mulserialnumber", sb.toString(), rowIndex);
                        }
                    }
                }
            }

            // stripTrailingZeros turns 4.00 into "4". toPlainString keeps 40.00 as "40", where
            // toString after stripping would give "4E+1".
            getModel().setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());

        }

        // The base handling runs after the fields are filled, whether or not a record was loaded.
        super.afterCreateNewData(e);
    }

    /**
     * Maps status codes A to D to Chinese display text. A null status gives the abnormal-document
     * text, and any other code gives an empty string.
     */
    private String getBillStatus4View(Object v) {

        String billStatus = "";
        if (v == null) {
            return "异常单据";
        }
        switch (v.toString()) {
            case "A":
                billStatus = "待发货";
                break;
            case "B":
                billStatus = "待签收";
                break;
            case "C":
                billStatus = "已签收";
                break;
            case "D":
                billStatus = "部分签收";
                break;
        }
        return billStatus;
    }
}
