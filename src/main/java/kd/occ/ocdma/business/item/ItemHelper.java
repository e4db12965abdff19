/*
 * Builds the show parameter for the floating mobile form ocdma_select_auxpty. The line index, add
 * flag, item, auxiliary property, supply relation and both quantities are passed as custom params
 * under fixed keys.
 */
package kd.occ.ocdma.business.item;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class ItemHelper {

    /** 辅助属性选择界面的参数：行号、是否加数量、商品、辅助属性、供货关系、数量、辅数量 */
    public static MobileFormShowParameter openSelectAuxpty(int index, boolean isAdd, long itemId, long auxptyId,
            long supplyRelationId, BigDecimal qty, BigDecimal auxQty) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ocdma_select_auxpty");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The opened form can read these values back only under exactly these keys, so renaming
        // one here breaks that lookup.
        Map<String, Object> params = new HashMap<>();
        params.put("index", index);
        params.put("isadd", isAdd);
        params.put("itemid", itemId);
        params.put("auxptyid", auxptyId);
        params.put("supplyrelationid", supplyRelationId);
        params.put("qty", qty);
        params.put("auxqty", auxQty);
        parameter.setCustomParams(params);
        return parameter;
    }
}
