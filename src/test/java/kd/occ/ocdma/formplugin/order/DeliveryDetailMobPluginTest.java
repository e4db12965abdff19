/*
 * Exercises the delivery detail page for a seeded delivery record. With a billid it loads the
 * header, status label, rows, derived auxiliary-property and serial-number text, and the quantity
 * total. Without a billid nothing is loaded.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.orm.DataStore;

class DeliveryDetailMobPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormView.reset();
        // Record 71 has three rows. The first has serial-enabled item 41, qty 2.5 and two serials.
        // The second has item 42, auxiliary property 61 and qty 10.000. The third has only qty
        // 100.
        DataStore.loadJson(JSON.parseObject("{"
                + "'bos_org': [{'id': 81}], 'bd_measureunits': [{'id': 51}],"
                + "'ocdbd_iteminfo': [{'id': 41, 'thumbnail': 's.png', 'enableserial': true}, {'id': 42, 'thumbnail': 'a.png'}],"
                + "'bd_auxproperty': [{'id': 61, 'color': '红', 'size': 'XL'}],"
                + "'ocbsoc_delivery_record': [{'id': 71, 'billno': 'FH1', 'billstatus': 'B', 'deliverdate': '2024-05-20', 'owner': 81,"
                + "  'deliverydetail': [{'item': 41, 'unit': 51, 'deliverqty': 2.5,"
                + "    'subentryentity': [{'serialnumber': 'S1'}, {'serialnumber': 'S2'}]},"
                + "  {'item': 42, 'unit': 51, 'deliverqty': 10.000, 'auxpty': 61}, {'deliverqty': 100}]}]}"));
    }

    @Test
    void showsTheRecordWithItsRowsAndTotal() {
        FormView view = FormView.open("ocdma_deliverydetail", null, Map.of("billid", "71"));
        assertEquals("FH1", view.getModel().getValue("billno"));
        assertEquals(DynamicObject.toDate("2024-05-20"), view.getModel().getValue("deliverdate"));
        assertEquals(81L, ((DynamicObject) view.getModel().getValue("owner")).getPkValue());
        // Status B is shown as this label text.
        assertEquals("待签收", ((Label) view.getControl("billstatus")).getText());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("deliverydetail");
        assertEquals(3, rows.size());
        DynamicObject serial = rows.get(0);
        assertEquals(41L, serial.getLong("item_id"));
        assertEquals(51L, serial.getLong("unit_id"));
        assertEquals(new BigDecimal("2.5"), serial.getBigDecimal("deliverqty"));
        // A row without an auxiliary property shows "-". Property 61 joins its color and size with
        // ";".
        assertEquals("-", serial.getString("auxpty_value"));
        assertEquals("s.png", serial.getString("thumbnail"));
        assertTrue(serial.getBoolean("enableserial"));
        // Serial numbers are joined with CRLF; a row with none gets an empty string.
        assertEquals("S1\r\nS2", serial.getString("mulserialnumber"));
        assertEquals("红;XL", rows.get(1).getString("auxpty_value"));
        assertEquals("", rows.get(1).getString("mulserialnumber"));
        assertNull(rows.get(2).get("item"));
        // The total is 2.5 + 10 = 12.5 as a string without trailing zeros. The item-less row's 100
        // is not counted.
        assertEquals("12.5", view.getModel().getValue("totalqty"));
    }

    @Test
    void withoutBillIdNothingIsFilled() {
        // Without billid the bill number is empty, the status label has no text and no rows load.
        FormView view = FormView.open("ocdma_deliverydetail", null, Map.of());
        assertEquals("", view.getModel().getValue("billno"));
        assertNull(((Label) view.getControl("billstatus")).getText());
        assertEquals(0, view.getModel().getEntryEntity("deliverydetail").size());
    }
}
