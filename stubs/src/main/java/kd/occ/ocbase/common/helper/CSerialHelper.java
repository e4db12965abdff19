// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CSerialHelper {

    /**
     * The serials (ococic_snmainfile) with these numbers held by the channel in the status, as
     * {"data": [{serialno, serialid, itemid, enableserial, retailunit (the item's stock unit), ...}]};
     * null when no number is given.
     */
    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId, String snStatus) {
        if (numbers == null || numbers.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("number", "in", numbers);
        filter.and("channelid", "=", channelId).and("snstatus", "=", snStatus);
        JSONArray data = new JSONArray();
        for (DynamicObject sn : DataStore.find("ococic_snmainfile", filter.toArray())) {
            DynamicObject item = sn.getDynamicObject("itemid");
            JSONObject row = new JSONObject();
            row.put("serialno", sn.getString("number"));
            row.put("serialid", DynamicObject.toLong(sn.getPkValue()));
            row.put("itemid", sn.getLong("itemid_id"));
            row.put("enableserial", item != null && item.getBoolean("enableserial"));
            row.put("retailunit", item == null ? 0L : item.getLong("stockunit_id"));
            row.put("auxptyid", sn.getLong("auxptyid_id"));
            row.put("lotnum", sn.getString("lotnum"));
            row.put("channelstockid", sn.getLong("channelstockid_id"));
            row.put("channellocationid", sn.getLong("channellocationid_id"));
            row.put("channelstockstatusid", sn.getLong("channelstockstatusid_id"));
            row.put("channelstocktypeid", sn.getLong("channelstocktypeid_id"));
            row.put("keepertype", sn.getString("keepertype"));
            row.put("keeperid", sn.getLong("keeperid_id"));
            row.put("ownertype", sn.getString("ownertype"));
            row.put("ownerid", sn.getLong("ownerid_id"));
            row.put("productdate", sn.getDate("productdate"));
            row.put("effectivedate", sn.getDate("effectivedate"));
            row.put("projectid", sn.getLong("projectid_id"));
            data.add(row);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
