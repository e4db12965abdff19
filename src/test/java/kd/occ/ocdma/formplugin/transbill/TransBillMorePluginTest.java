/*
 * Tests the "ocdma_transbill_more" detail form, which opens with item, channel, warehouse,
 * location, lot, product date, owner type and id parameters. setUp seeds warehouses that differ by
 * owner channel, status, enable flag and location support, as well as locations with and without a
 * default, one auxiliary property and two lots of different items. The tests check that the passed
 * values survive opening and which F7 candidates are offered. They also check how changing a
 * warehouse or lot number resets dependent fields, how an auxiliary property edit is stored, and
 * the JSON that save returns before closing.
 */
package kd.occ.ocdma.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;

class TransBillMorePluginTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormView.reset();
        // Warehouses 63 (enable 0), 64 (status A) and 65 (channel 13) are the cases the
        // out-warehouse picker must reject; location 73 is disabled and 62 has no locations.
        DataStore.loadJson(JSON.parseObject("{"
                + "'ocdbd_channel': [{'id': 11}, {'id': 13}],"
                + "'ocdbd_iteminfo': [{'id': 31}, {'id': 32}],"
                + "'ococic_warehouse': ["
                + "{'id': 61, 'ownerchannelid': 11, 'status': 'C', 'enable': '1', 'enablelocation': true},"
                + "{'id': 62, 'ownerchannelid': 11, 'status': 'C', 'enable': '1'},"
                + "{'id': 63, 'ownerchannelid': 11, 'status': 'C', 'enable': '0'},"
                + "{'id': 64, 'ownerchannelid': 11, 'status': 'A', 'enable': '1'},"
                + "{'id': 65, 'ownerchannelid': 13, 'status': 'C', 'enable': '1', 'enablelocation': true}],"
                + "'ococic_location': ["
                + "{'id': 71, 'warehouseid': 61, 'isdefault': true, 'enable': '1'},"
                + "{'id': 72, 'warehouseid': 61, 'enable': '1'},"
                + "{'id': 73, 'warehouseid': 61, 'enable': '0'},"
                + "{'id': 74, 'warehouseid': 65, 'isdefault': true, 'enable': '1'}],"
                + "'bd_auxproperty': [{'id': 85, 'color': '蓝', 'size': 'XL'}],"
                + "'ococic_lot': ["
                + "{'id': 81, 'number': 'LOT1', 'itemid': 31, 'enable': '1', 'ococic_lotdate': [{'productdate': '2024-01-01', 'expiredate': '2026-01-01'}]},"
                + "{'id': 82, 'number': 'LOT2', 'itemid': 32, 'enable': '1'}]}"));
    }

    private static FormView open(Map<String, Object> extra) {
        // Map.of is immutable, so the defaults are copied into a HashMap and putAll lets a test
        // override one of them, e.g. outchannelid 0L instead of 11L.
        Map<String, Object> params = new HashMap<>(Map.of("itemid", 31L, "outchannelid", 11L, "outwarehouseid", 61L,
                "outlocationid", 72L, "lotnumber", "LOT1", "lotid", 81L, "productdate", "2024-02-02 08:00:00",
                "outownertype", "bos_org", "id", 91L));
        params.putAll(extra);
        return FormView.open("ocdma_transbill_more", null, params);
    }

    private static Object value(FormView more, String key) {
        // Keys ending in "_id" read a reference's pk, e.g. "outlocationid_id" gives 72L.
        return more.getModel().getValue(key);
    }

    private static List<Object> f7(FormView more, String key) {
        // Pk values of the candidates the picker offers for the header field (row -1), in order.
        return more.f7(key, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void openingKeepsEveryPassedValue() {
        FormView more = open(Map.of());
        assertEquals(72L, value(more, "outlocationid_id"));
        assertEquals(81L, value(more, "lotid_id"));
        // The product date stays the text that was passed, and the expiry date stays null even
        // though lot 81 has one, so opening does not look up the lot.
        assertEquals("2024-02-02 08:00:00", more.getModel().getDataEntity().toMap().get("productdate"));
        assertNull(value(more, "expiredate"));
        assertEquals("bos_org", value(more, "outownertype"));
        assertEquals(91L, value(more, "id"));
    }

    @Test
    void pickersOfferTheChannelsWarehousesAndTheWarehousesLocations() {
        FormView more = open(Map.of("inchannelid", 13L));
        // Only channel 11's warehouses with status C and enable 1 qualify: 61 and 62.
        assertEquals(List.of(61L, 62L), f7(more, "outwarehouseid"));
        assertEquals(List.of(65L), f7(more, "inwarehouseid"));
        // Locations are those of the chosen warehouse 61 that are enabled (71, 72); no
        // in-warehouse is set, so the in-location list is empty.
        assertEquals(List.of(71L, 72L), f7(more, "outlocationid"));
        assertEquals(List.of(), f7(more, "inlocationid"));
        // With outchannelid 0 no warehouse is offered.
        assertEquals(List.of(), f7(open(Map.of("outchannelid", 0L)), "outwarehouseid"));
    }

    @Test
    void changingAWarehouseSetsItsDefaultLocationOrClearsIt() {
        FormView more = open(Map.of());
        // Warehouse 62 has no default location, so the location is cleared; 61 and 65 bring in
        // their defaults, 71 and 74.
        more.setValue("outwarehouseid", 62L, -1);
        assertNull(value(more, "outlocationid"));
        more.setValue("outwarehouseid", 61L, -1);
        assertEquals(71L, value(more, "outlocationid_id"));
        more.setValue("inwarehouseid", 65L, -1);
        assertEquals(74L, value(more, "inlocationid_id"));
    }

    @Test
    void lotNumberLoadsTheItemsLotOrClearsIt() {
        FormView more = open(Map.of("lotnumber", "", "lotid", 0L));
        // LOT1 belongs to item 31, so it loads lot 81 and takes the expiry date from the lot's
        // date row, as "2026-01-01 00:00:00".
        more.setValue("lotnumber", "LOT1", -1);
        assertEquals(81L, value(more, "lotid_id"));
        assertEquals("2026-01-01 00:00:00", more.getModel().getDataEntity().toMap().get("expiredate"));
        // LOT2 belongs to item 32, not the form's item, so the lot and both dates are cleared.
        more.setValue("lotnumber", "LOT2", -1);
        assertNull(value(more, "lotid"));
        assertNull(value(more, "productdate"));
        assertNull(value(more, "expiredate"));
    }

    @Test
    void auxiliaryPropertyEditStoresTheCombinationAndSaveReturnsIt() {
        FormView more = open(Map.of("auxptyid", 85L));
        // Editing one part of the property gives an auxptyid whose record holds the new color and
        // keeps size XL from record 85.
        more.setValue("$$auxptyid__color", "红", -1);
        long id = (Long) value(more, "auxptyid_id");
        assertEquals("红", DataStore.get("bd_auxproperty", id).getString("color"));
        assertEquals("XL", DataStore.get("bd_auxproperty", id).getString("size"));
        more.click("btnsave");
        // Save returns that same id under "auxptyid".
        assertEquals(id, ((JSONObject) more.getReturnData()).getLongValue("auxptyid"));
    }

    @Test
    void saveReturnsIdsOptionsAndFormattedDatesThenCloses() {
        FormView more = open(Map.of());
        // Save closes the form and returns a JSONObject.
        more.click("btnsave");
        assertTrue(more.isClosed());
        JSONObject back = (JSONObject) more.getReturnData();
        assertEquals("2024-02-02 08:00:00", back.get("productdate"));
        // A null expiry date comes back as an empty string, and instocktype, which was never
        // passed, comes back as 0L.
        assertEquals("", back.get("expiredate"));
        assertEquals(81L, back.get("lotid"));
        assertEquals("LOT1", back.get("lotnumber"));
        assertEquals(61L, back.get("outwarehouseid"));
        assertEquals(72L, back.get("outlocationid"));
        assertEquals("bos_org", back.get("outownertype"));
        assertEquals(0L, back.get("instocktype"));
    }
}
