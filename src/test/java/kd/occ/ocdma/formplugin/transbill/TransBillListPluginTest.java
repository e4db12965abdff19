/*
 * Tests the transfer-bill list form "ocdma_transbill_list" by driving it through the FormView host
 * against an in-memory DataStore. The store and the open views are static and shared, so setUp
 * clears both, reseeds the bills and sets user 1 before every test. The helpers open the list with
 * an "opkey" parameter, read the bill numbers shown in "billlistap" and tap rows. Each test then
 * acts on tabs, search, date fields, buttons or confirms. It checks the rows listed, the forms
 * shown, the notifications in order, or the bill status that was persisted.
 */
package kd.occ.ocdma.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

class TransBillListPluginTest {

    /**
     * Milliseconds in one day, kept as a long so that offset * DAY is computed in long arithmetic;
     * day(-1) subtracts 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @BeforeEach
    void setUp() {
        // Without both resets, bills, notifications and shown forms left by one test would leak
        // into the next.
        DataStore.clear();
        FormView.reset();
        String today = day(0);
        // User 1 is linked only to channel 11. TB44 (yesterday) and TB45 (channel 12) are the rows
        // the date and channel filters must drop, and only TB41 has an item entry, for the item
        // search.
        DataStore.loadJson(JSON.parseObject("{"
                + "'bos_user': [{'id': 1}, {'id': 2}],"
                + "'ocdbd_channel': [{'id': 11, 'name': 'c11'}, {'id': 12, 'name': 'c12'}],"
                + "'ocdbd_bizpartneruser': [{'user': 1, 'orderchannelid': 11, 'status': 'C', 'enable': '1'}],"
                + "'ocdbd_iteminfo': [{'id': 31, 'number': 'IT31', 'name': '手机'}],"
                + "'ococic_transbill': ["
                + "{'id': 41, 'billno': 'TB41', 'billstatus': 'A', 'outchannelid': 11, 'bizdate': '" + today + "', 'itementry': [{'itemid': 31, 'approveqty': 1}]},"
                + "{'id': 42, 'billno': 'TB42', 'billstatus': 'B', 'outchannelid': 11, 'bizdate': '" + today + "'},"
                + "{'id': 43, 'billno': 'TB43', 'billstatus': 'C', 'outchannelid': 11, 'bizdate': '" + today + "'},"
                + "{'id': 44, 'billno': 'TB44', 'billstatus': 'A', 'outchannelid': 11, 'bizdate': '" + day(-1) + "'},"
                + "{'id': 45, 'billno': 'TB45', 'billstatus': 'A', 'outchannelid': 12, 'bizdate': '" + today + "'}]}"));
        // Set after loading so that every list opens as user 1, whose authorised channel is 11.
        RequestContext.get().setCurrUserId(1L);
    }

    private static String day(int offset) {
        // The digits and colons in the pattern are not pattern letters, so they print literally:
        // every date falls at 12:00:00 on the day that lies offset days from now.
        return new SimpleDateFormat("yyyy-MM-dd 12:00:00").format(new Date(System.currentTimeMillis() + offset * DAY));
    }

    private static FormView open(String opkey) {
        // The "opkey" parameter picks the tab selected on opening, as the first test checks with
        // "a".
        return FormView.open("ocdma_transbill_list", null, Map.of("opkey", opkey));
    }

    /**
     * Bill numbers of all rows in list order, so the assertions compare whole lists, order
     * included.
     */
    private static List<String> rows(FormView list) {
        return ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(r -> r.getNumber()).collect(Collectors.toList());
    }

    /** A person taps the row of the bill (it opens in VIEW) and goes back to the list. */
    private static void choose(FormView list, String billno) {
        list.listRowClick("billlistap", rows(list).indexOf(billno));
    }

    /**
     * Read from the store rather than the list, so the status shows what the operations persisted.
     */
    private static String status(long pk) {
        return DataStore.get("ococic_transbill", pk).getString("billstatus");
    }

    @Test
    void openingSelectsTheTabAndListsTodaysBillsOfAuthorisedChannels() {
        FormView list = open("a");
        assertEquals("a", ((kd.bos.form.container.Tab) list.getControl("tabap")).getCurrentTab());
        // Tab "a" lists only today's status-A bill of channel 11: TB44 is dated yesterday and TB45
        // belongs to channel 12.
        assertEquals(List.of("TB41"), rows(list));
        // "d" widens the list to statuses A and B; opening with no opkey lists all three of
        // today's channel-11 bills.
        assertEquals(List.of("TB41", "TB42"), rows(open("d")));
        assertEquals(List.of("TB41", "TB42", "TB43"), rows(FormView.open("ocdma_transbill_list", null, Map.of())));
        // User 2 has no bizpartneruser row, so no channel is authorised and the list is empty.
        RequestContext.get().setCurrUserId(2L);
        assertEquals(List.of(), rows(open("tp_all")));
    }

    @Test
    void switchingTabRefreshes() {
        FormView list = open("a");
        list.selectTab("tabap", "tp_all");
        assertEquals(List.of("TB41", "TB42", "TB43"), rows(list));
        list.selectTab("tabap", "c");
        // Tab "c" leaves only TB43, the bill in status C.
        assertEquals(List.of("TB43"), rows(list));
    }

    @Test
    void searchMatchesBillNumberOrItem() {
        FormView list = open("tp_all");
        list.search("ordersearch", "TB42");
        assertEquals(List.of("TB42"), rows(list));
        // IT31 is the number of the item on TB41's entry, so the search also matches entry items,
        // not only bill numbers.
        list.search("ordersearch", "IT31");
        assertEquals(List.of("TB41"), rows(list));
        // A search of only a space brings back all three rows, the same as an empty search.
        list.search("ordersearch", " ");
        assertEquals(3, rows(list).size());
    }

    @Test
    void datesNeedBothEndsElseTheSpanApplies() {
        FormView list = open("a");
        // Span "E" on tab "a" gives only yesterday's TB44, while "A" gives both today's TB41 and
        // TB44.
        list.setValue("outbilldatespan", "E", -1);
        assertEquals(List.of("TB44"), rows(list));
        list.setValue("outbilldatespan", "A", -1);
        assertEquals(List.of("TB41", "TB44"), rows(list));
        // A start date alone leaves the span in force: the rows stay TB41 and TB44.
        list.setValue("startdate", day(-3), -1);
        assertEquals(List.of("TB41", "TB44"), rows(list));
        // Once both ends are set (three days ago to yesterday), they replace the span and only
        // TB44 remains.
        list.setValue("enddate", day(-1), -1);
        assertEquals(List.of("TB44"), rows(list));
    }

    @Test
    void newOpensTheAddFormAndClosingItRefreshes() {
        FormView list = open("a");
        list.click("btnadd");
        FormView add = list.getLastChild();
        assertEquals("ocdma_transbill_add", add.getEntityId());
        assertEquals(OperationStatus.ADDNEW, add.getFormShowParameter().getStatus());
        // TB46 is written straight into the store before the child closes, so its appearance
        // proves that closing the add form reloads the list.
        DataStore.loadJson(JSON.parseObject("{'ococic_transbill': [{'id': 46, 'billno': 'TB46', 'billstatus': 'A', 'outchannelid': 11, 'bizdate': '" + day(0) + "'}]}"));
        add.close();
        assertEquals(List.of("TB41", "TB46"), rows(list));
    }

    @Test
    void editOpensOnlyDraftsWithTheirId() {
        FormView list = open("tp_all");
        // Tapping TB41 already shows a VIEW form, so the edit form is read as the last shown one.
        choose(list, "TB41");
        list.click("btnedit");
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(41L, shown.getCustomParam("billid"));
        choose(list, "TB42");
        int shownBefore = list.getShownForms().size();
        // For TB42 (status B) no form is added and the tip is the first notification of this view.
        list.click("btnedit");
        assertEquals(shownBefore, list.getShownForms().size());
        assertEquals("tip: 只能修改暂存的订单。", list.getNotifications().get(0));
    }

    @Test
    void deleteAsksAndRemovesOnlyDrafts() {
        FormView list = open("tp_all");
        choose(list, "TB42");
        list.click("btndelete");
        // A non-draft gets the tip and no confirm at all.
        assertNull(list.getConfirmMessage());
        assertEquals("tip: 只能删除暂存的订单。", list.getNotifications().get(0));
        choose(list, "TB41");
        list.click("btndelete");
        assertEquals("是否删除选中订单？", list.getConfirmMessage());
        // Only the Yes answer deletes: TB41 leaves the store and the list reloads to TB42 and
        // TB43.
        list.answer(MessageBoxResult.Yes);
        assertNull(DataStore.get("ococic_transbill", 41L));
        assertEquals(List.of("TB42", "TB43"), rows(list));
    }

    @Test
    void oneClickTransferRunsTheChainFromDraftOrSubmitted() {
        FormView list = open("tp_all");
        choose(list, "TB41");
        list.click("btntrans");
        choose(list, "TB42");
        // Both the draft TB41 and the submitted TB42 reach status C, and the bill that starts from
        // B is marked "ispushed".
        list.click("btntrans");
        assertEquals("C", status(41L));
        assertEquals("C", status(42L));
        assertTrue(DataStore.get("ococic_transbill", 42L).getBoolean("ispushed"));
        choose(list, "TB43");
        // TB43 is already C, so it gets the tip after the two success notifications.
        list.click("btntrans");
        assertEquals(List.of("success: 一键调拨成功", "success: 一键调拨成功", "tip: 只能一键入库【待完成】的订单。"),
                list.getNotifications());
    }

    @Test
    void transferStopsAtTheFirstFailedStep() {
        FormView list = open("tp_all");
        choose(list, "TB41");
        // The status changes in the store after the row was chosen. The transfer then yields a
        // single "operation result: " notification and leaves the status at B, so no later step
        // ran.
        DataStore.get("ococic_transbill", 41L).set("billstatus", "B");
        list.click("btntrans");
        assertEquals(1, list.getNotifications().size());
        assertTrue(list.getNotifications().get(0).startsWith("operation result: "));
        assertEquals("B", status(41L));
    }

    @Test
    void unsubmitOnlySubmittedBills() {
        FormView list = open("tp_all");
        choose(list, "TB41");
        list.click("btnunsubmit");
        choose(list, "TB42");
        // TB41 (draft) is refused with a tip; TB42 (submitted) is revoked and goes back to A.
        list.click("btnunsubmit");
        assertEquals(List.of("tip: 只有已提交状态的订单才能撤销。", "success: 撤销成功"), list.getNotifications());
        assertEquals("A", status(42L));
    }

    @Test
    void clickingARowOpensTheBillToView() {
        FormView list = open("tp_all");
        choose(list, "TB43");
        // Index 0 works because the tap on TB43 is the first form this list shows.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("ocdma_transbill_add", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(43L, shown.getCustomParam("billid"));
    }
}
