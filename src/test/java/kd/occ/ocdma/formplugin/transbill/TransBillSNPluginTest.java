/*
 * Tests the serial-number picker "ocdma_transbill_sn" for item 31, quantity 2 and out channel 11.
 * The serials already recorded are passed as JSON text in "mulserialnumber", mapping serial number
 * to pk. setUp seeds serials that differ by item, channel and status. The tests follow serials as
 * they are typed and confirmed, scanned through custom events, removed by tapping a card, and
 * returned on save. After each step, recorded() parses the model's JSON text to check what is
 * held.
 */
package kd.occ.ocdma.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

class TransBillSNPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormView.reset();
        // Only SN1 and SN2 match item 31, channel 11 and snstatus 1: SN3 has another status, SN4
        // another channel and SN5 another item.
        DataStore.loadJson(JSON.parseObject("{"
                + "'ocdbd_channel': [{'id': 11}, {'id': 12}],"
                + "'ocdbd_iteminfo': [{'id': 31}, {'id': 32}],"
                + "'ococic_snmainfile': ["
                + "{'id': 51, 'number': 'SN1', 'itemid': 31, 'channelid': 11, 'snstatus': '1'},"
                + "{'id': 52, 'number': 'SN2', 'itemid': 31, 'channelid': 11, 'snstatus': '1'},"
                + "{'id': 53, 'number': 'SN3', 'itemid': 31, 'channelid': 11, 'snstatus': '2'},"
                + "{'id': 54, 'number': 'SN4', 'itemid': 31, 'channelid': 12, 'snstatus': '1'},"
                + "{'id': 55, 'number': 'SN5', 'itemid': 32, 'channelid': 11, 'snstatus': '1'}]}"));
        // A plain agent, so "iswx" is false unless a test adds MicroMessenger to it.
        RequestContext.get().setUserAgent("Mozilla/5.0");
    }

    private static FormView open(String recorded) {
        Map<String, Object> params = new HashMap<>(Map.of("itemid", 31L, "unitid", 0L, "qty", 2, "outchannelid", 11L));
        // Put separately because Map.of rejects null values, and open(null) passes null.
        params.put("mulserialnumber", recorded);
        return FormView.open("ocdma_transbill_sn", null, params);
    }

    private static BillList list(FormView sn) {
        return (BillList) sn.getControl("billlistap");
    }

    private static List<String> ticked(FormView sn) {
        return list(sn).getSelectedRows().stream().map(r -> r.getNumber()).collect(Collectors.toList());
    }

    private static JSONObject recorded(FormView sn) {
        // Serial number to pk, as held in the model's JSON text.
        return JSON.parseObject((String) sn.getModel().getValue("mulserialnumber"));
    }

    @Test
    void openingListsInStockSerialsAndTicksTheRecordedOnes() {
        FormView sn = open("{'SN2': 52}");
        assertEquals(List.of("SN1", "SN2"), list(sn).getCurrentListAllRowCollection().stream()
                .map(r -> r.getNumber()).collect(Collectors.toList()));
        // SN2 is ticked on opening because it was among the recorded serials.
        assertEquals(List.of("SN2"), ticked(sn));
        assertFalse((Boolean) sn.getModel().getValue("iswx"));
        RequestContext.get().setUserAgent("Mozilla/5.0 MicroMessenger/8.0");
        // The agent is changed before a new form opens; the new form has "iswx" true.
        assertTrue((Boolean) open(null).getModel().getValue("iswx"));
    }

    @Test
    void typedSerialIsTickedAndRecordedElseTold() {
        FormView sn = open("{'SN2': 52}");
        sn.click("btnconfirm");
        sn.setValue("snsearch", "SN3", -1);
        sn.click("btnconfirm");
        sn.setValue("snsearch", "SN2", -1);
        sn.click("btnconfirm");
        // The tips arrive in order: an empty search, SN3 (not in stock), and SN2 (already ticked).
        // After the refusal the typed SN2 stays in the field.
        assertEquals(List.of("tip: 序列号不能为空", "tip: 序列号【SN3】不存在或非在库状态。", "tip: 序列号【SN2】已勾选"),
                sn.getNotifications());
        assertEquals("SN2", sn.getModel().getValue("snsearch"));
        // The surrounding spaces are trimmed. SN1 becomes the only ticked row, is recorded with pk
        // 51, and the search field is cleared.
        sn.setValue("snsearch", " SN1 ", -1);
        sn.click("btnconfirm");
        assertEquals(List.of("SN1"), ticked(sn));
        assertEquals(51L, recorded(sn).getLongValue("SN1"));
        assertEquals("", sn.getModel().getValue("snsearch"));
    }

    @Test
    void scansAddTheSerialAndTheAppScanAsksToGoOn() {
        FormView sn = open(null);
        // A scan through the app method reads "qrcode_str" and asks whether to go on.
        sn.customEvent("callappmethod", "scanQRCode", "{\"qrcode_str\":\"SN1\"}");
        assertEquals("扫码成功，继续？", sn.getConfirmMessage());
        sn.answer(MessageBoxResult.Yes);
        // The other scan event reads "value" and asks nothing. SN4 of channel 12 is refused with a
        // tip, so only SN1 and SN2 are recorded.
        sn.customEvent("wxscanqrcode", "scancode", "{\"value\":\"SN2\"}");
        sn.customEvent("wxscanqrcode", "scancode", "{\"value\":\"SN4\"}");
        assertNull(sn.getConfirmMessage());
        assertEquals(2, recorded(sn).size());
        assertEquals(52L, recorded(sn).getLongValue("SN2"));
        assertEquals(List.of("tip: 序列号【SN4】不存在或非在库状态。"), sn.getNotifications());
    }

    @Test
    void tappingACardRemovesItsSerial() {
        FormView sn = open("{'SN1': 51, 'SN2': 52}");
        // Row 1 is SN2; tapping the card panel then removes it from the recorded map, leaving SN1.
        sn.listRowClick("billlistap", 1);
        sn.click("cardflexpanelap");
        assertEquals(List.of("SN1"), List.copyOf(recorded(sn).keySet()));
    }

    @Test
    void saveReturnsRecordedAndTickedSerials() {
        FormView sn = open("{'SN2': 52}");
        // SN2 comes from the recorded map and SN1 from the ticked row 0; the returned JSON holds
        // both with their pks.
        list(sn).selectRows(0);
        sn.click("btnsave");
        assertTrue(sn.isClosed());
        JSONObject back = (JSONObject) sn.getReturnData();
        assertEquals(2, back.size());
        assertEquals(51L, back.getLongValue("SN1"));
        assertEquals(52L, back.getLongValue("SN2"));
    }
}
