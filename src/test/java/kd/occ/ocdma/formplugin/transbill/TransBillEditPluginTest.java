/*
 * Tests drive the mobile transfer-bill edit form through a simulated form host. Each test loads
 * one fixed in-memory dataset, opens the form as a child of a list page, then sets values, clicks
 * buttons, opens F7 lookups or fires custom events, and finally reads back model values,
 * notifications, shown forms and stored rows. The private helpers cover the repeated steps:
 * opening with an optional cached channel and bill id, adding a row for an item, reading keys,
 * collecting F7 candidate ids and simulating a scan. The store and the view registry are shared by
 * all tests, so setUp must reset both before every test.
 */
package kd.occ.ocdma.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TransBillEditPluginTest {

    /**
     * Tables are keyed by entity name, and row fields point at other rows by id; fastjson accepts
     * the single quotes. Most expectations come from these links. Login channel 101 sells through
     * org 12, whose company is 11, so settle org 11 takes rate table 31 and base currency 21 from
     * its accounting system. Channel currency 22 against 21 in table 31 gives the rate 0.91.
     * Material 411 converts 50 base units per case, so 1.5 cases give 75.
     */
    private static final String DATA = "{"
            + "'bos_user': [{'id': 1, 'name': 'u1'}],"
            + "'ocbase_logininfo': [{'user': 1, 'channel': 101}],"
            + "'bos_org': [{'id': 11}, {'id': 12, 'company': 11}, {'id': 13}, {'id': 14, 'company': 11}],"
            + "'bd_currency': [{'id': 21}, {'id': 22}],"
            + "'bd_exratetable': [{'id': 31}],"
            + "'bd_exrate': [{'exratetable': 31, 'orgcur': 22, 'cur': 21, 'effectdate': '2024-01-01', 'excval': 0.91}],"
            + "'bd_accountingsys_base': [{'baseacctorg': 11, 'exratetable': 31, 'basecurrrency': 21}],"
            + "'ocdbd_channel': [{'id': 101, 'longid': '101', 'currency': 22, 'saleorg': 12},"
            + " {'id': 102, 'longid': '101.102', 'parent': 101, 'currency': 22, 'saleorg': 12},"
            + " {'id': 103, 'longid': '101.102.103', 'parent': 102, 'currency': 22, 'saleorg': 12},"
            + " {'id': 104, 'longid': '104', 'currency': 21, 'saleorg': 14, 'isnotcontrolsn': true}, {'id': 105, 'longid': '105'}, {'id': 106, 'longid': '106', 'currency': 21, 'saleorg': 12}],"
            + "'ocdbd_bizpartneruser': [{'user': 1, 'orderchannelid': 101, 'status': 'C', 'enable': '1'},"
            + " {'user': 1, 'orderchannelid': 104, 'status': 'C', 'enable': '1'}],"
            + "'ococic_warehouse': [{'id': 201, 'ownerchannelid': 101, 'status': 'C', 'enable': '1', 'defaultdelivery': true},"
            + " {'id': 202, 'ownerchannelid': 101, 'status': 'C', 'enable': '1', 'defaultreceive': true},"
            + " {'id': 203, 'ownerchannelid': 102, 'status': 'C', 'enable': '1'}, {'id': 204, 'ownerchannelid': 104, 'status': 'C', 'enable': '1'}],"
            + "'ococic_location': [{'id': 211, 'warehouseid': 201}, {'id': 212, 'warehouseid': 201}, {'id': 213, 'warehouseid': 203}],"
            + "'bd_measureunits': [{'id': 301, 'precision': 0}, {'id': 302, 'precision': 2}],"
            + "'bd_material': [{'id': 401, 'baseunit': 301, 'unitentry': [{'unit': 302, 'numerator': 10, 'denominator': 1, 'convtype': '1'}]},"
            + " {'id': 411, 'baseunit': 301, 'unitentry': [{'unit': 302, 'numerator': 50, 'denominator': 1, 'convtype': '1'}]}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'enableserial': true, 'enable': '1', 'status': 'C', 'material': 401, 'stockunit': 301,"
            + " 'baseunit': 301, 'serialunit': 301, 'assistunit': 302, 'thumbnail': 'x1.png'},"
            + " {'id': 502, 'enable': '1', 'status': 'C', 'material': 411, 'stockunit': 302, 'baseunit': 301, 'assistunit': 302, 'thumbnail': 'case.png'},"
            + " {'id': 503, 'enable': '1', 'status': 'C'}],"
            + "'ocdbd_itemnsalecontrol': [{'saleorg': 12, 'channel': 101, 'item': 503}],"
            + "'ococic_lot': [{'id': 601}],"
            + "'bd_auxproperty': [{'id': 611, 'color': 'black', 'size': '128G'}],"
            + "'ococic_snmainfile': [{'id': 701, 'number': 'S1', 'itemid': 501, 'channelid': 101, 'snstatus': '1', 'lotid': 601, 'lotnum': 'L1',"
            + " 'productdate': '2024-01-10', 'effectivedate': '2027-01-10', 'ownertype': 'c', 'ownerid': 101, 'keepertype': 'c', 'keeperid': 101,"
            + " 'auxptyid': 611, 'channelstockid': 201, 'channellocationid': 211},"
            + " {'id': 702, 'number': 'S2', 'itemid': 501, 'channelid': 101, 'snstatus': '1', 'lotid': 601, 'lotnum': 'L1',"
            + " 'productdate': '2024-01-10', 'effectivedate': '2027-01-10', 'ownertype': 'c', 'ownerid': 101, 'keepertype': 'c', 'keeperid': 101,"
            + " 'auxptyid': 611, 'channelstockid': 201, 'channellocationid': 211},"
            + " {'id': 703, 'number': 'S3', 'itemid': 501, 'channelid': 101, 'snstatus': '2'},"
            + " {'id': 704, 'number': 'C1', 'itemid': 502, 'channelid': 101, 'snstatus': '1', 'ownerid': 101, 'keeperid': 101, 'channelstockid': 201}],"
            + "'bos_billtype': [{'id': 5071, 'billformid': 'ococic_transbill', 'status': 'C', 'enable': '1'},"
            + " {'id': 5072, 'billformid': 'ococic_transbill', 'status': 'C', 'enable': '1'},"
            + " {'id': 5073, 'billformid': 'ococic_transbill', 'status': 'C', 'enable': '1'},"
            + " {'id': 5074, 'billformid': 'ococic_transbill', 'status': 'A', 'enable': '1'}],"
            + "'ococic_datasource': [{'id': 51}],"
            + "'ococic_transbill_btparam': [{'billtype': 5071, 'transbilltype': '0', 'transmode': '1', 'datasources': 51, 'transbilldriver': 'A'},"
            + " {'billtype': 5072, 'transbilltype': '1', 'transmode': '2', 'transbilldriver': 'B'}, {'billtype': 5073, 'transbilltype': '2'}],"
            + "'ococic_transbill': [{'id': 801, 'billno': 'DB801', 'billstatus': 'A', 'billtypeid': 5071, 'bizdate': '2025-07-15', 'transbilltype': '0', 'transmode': '3', 'outchannelid': 101,"
            + " 'inchannelid': 102, 'transbilldriver': 'B', 'itementry': [{'id': 811, 'itemid': 501, 'materialid': 401, 'unit': 301,"
            + " 'serialunitid': 301, 'approveqty': 2, 'serialqty': 2, 'outwarehouseid': 201, 'outlocationid': 211, 'inwarehouseid': 203,"
            + " 'inlocationid': 213, 'lotid': 601, 'subentryentity': [{'id': 821, 'serialid': 701, 'serialnumber': 'S1'},"
            + " {'id': 822, 'serialid': 702, 'serialnumber': 'S2'}]}]}]}";

    @BeforeEach
    void setUp() {
        // Clearing first keeps bills saved by an earlier test out of the counts and lookups of the
        // next one; for example, the refused-save test expects exactly one stored bill, 801.
        DataStore.clear();
        // Child and shown forms from earlier tests would otherwise stay registered; getLastChild
        // and getShownForms read from them.
        FormView.reset();
        DataStore.loadJson(JSON.parseObject(DATA));
        // User 1 is the only user with a login-info row and business-partner rows, so every
        // derived channel value depends on this id.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserAgent("Mozilla/5.0");
    }

    /** Opens the edit form from a list page whose page cache may hold channelId. */
    private static FormView open(OperationStatus status, String cachedChannel, Object billid) {
        // The edit form is shown from this parent rather than opened directly. The test with
        // cached channel "102" shows that the form reads channelId from its parent's page cache
        // and prefers it over the login channel.
        FormView list = FormView.open("ocdma_parent", null, Map.of());
        if (cachedChannel != null) {
            list.getPageCache().put("channelId", cachedChannel);
        }
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId("ocdma_transbill_add");
        p.setStatus(status);
        // A null billid opens an empty new bill. A stored id such as 801 loads that bill together
        // with its rows and serials.
        p.setCustomParam("billid", billid);
        list.showForm(p);
        // The form just shown is the newest child of the list page, so it is the one returned.
        return list.getLastChild();
    }

    private static FormView newBill() {
        return open(OperationStatus.ADDNEW, null, null);
    }

    private static int addRow(FormView v, long itemId) {
        // btnnew appends a row and makes it current. The index is read back because earlier rows
        // may already exist, so it is not always 0.
        v.click("btnnew");
        int row = v.getModel().getEntryCurrentRowIndex("itementry");
        // Setting the item fires the item-change handling that fills material, units, thumbnail,
        // owners and warehouses for this row.
        v.setValue("itemid", itemId, row);
        return row;
    }

    /**
     * toLong turns a reference value into its key. A cleared reference reads as 0, which is why
     * cleared row fields are asserted with 0L and not with assertNull.
     */
    private static long pk(FormView v, String key) {
        return DynamicObject.toLong(v.getModel().getValue(key));
    }

    private static long pk(FormView v, String key, int row) {
        return DynamicObject.toLong(v.getModel().getValue(key, row));
    }

    private static Object value(FormView v, String key, int row) {
        return v.getModel().getValue(key, row);
    }

    /**
     * Null means the form refused to open the lookup; the tests then check the tip it posted.
     * Otherwise the candidate ids are kept in the order the lookup returned them, so list
     * assertions also fix that order. A row of -1 addresses a header field.
     */
    private static List<Long> f7(FormView v, String key, int row) {
        List<DynamicObject> found = v.f7(key, row);
        return found == null ? null : found.stream().map(o -> DynamicObject.toLong(o.getPkValue())).collect(Collectors.toList());
    }

    private static void scan(FormView v, String number) {
        // The value is pasted into a JSON string without escaping, so the serial numbers used must
        // not contain quotes.
        v.customEvent("wxscanqrcode", "scancode", "{\"value\": \"" + number + "\"}");
    }

    /**
     * Notifications carry a kind prefix such as "tip: " or "success: ", and the assertions compare
     * the whole text, prefix included.
     */
    private static String last(FormView v) {
        List<String> notes = v.getNotifications();
        return notes.isEmpty() ? null : notes.get(notes.size() - 1);
    }

    private static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "2" matches 2.00. A value that is not a BigDecimal fails
        // with a ClassCastException rather than an assertion message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void newBillTakesTypeParametersChannelOrgRateAndWarehouse() {
        FormView v = newBill();
        // 101 is the channel in user 1's login-info row.
        assertEquals(101L, pk(v, "outchannelid"));
        // These three values come from the bill-type parameter row of 5071, the type chosen by
        // default for a new bill.
        assertEquals("0", v.getModel().getValue("transbilltype"));
        assertEquals("1", v.getModel().getValue("transmode"));
        assertEquals(51L, pk(v, "datasources"));
        assertEquals(5071L, pk(v, "billtypedata"));
        // Sale org 12 comes from channel 101. Its company 11 becomes the settle org, whose
        // accounting system supplies table 31 and base currency 21. Settle currency 22 is the
        // channel's own, and the rate row from 22 to 21 gives 0.91.
        assertEquals(12L, pk(v, "saleorgid"));
        assertEquals(11L, pk(v, "settleorgid"));
        assertEquals(31L, pk(v, "exchangeratetable"));
        assertEquals(21L, pk(v, "basecurrencyid"));
        assertEquals(22L, pk(v, "settlecurrencyid"));
        assertDecimal("0.91", v.getModel().getValue("exchangerate"));
        assertEquals("A", v.getModel().getValue("billstatus"));
        // Warehouse 201 is the default delivery warehouse owned by channel 101.
        assertEquals(201L, pk(v, "outwarehouseid_h"));
        // Under driver A this follows the out channel, rising to its parent when it has one. Out
        // channel 101 has no parent and gives 101, while 102 gives 101 and 103 gives 102 in the
        // later tests.
        assertEquals(101L, pk(v, "transbillchannelid"));
        assertTrue(v.getModel().getValue("exratedate") != null);

        FormView cached = open(OperationStatus.ADDNEW, "102", null);
        // The cached "102" wins over login channel 101. Channel 102 owns only warehouse 203, which
        // is chosen although it has no default flag.
        assertEquals(102L, pk(cached, "outchannelid"));
        assertEquals(203L, pk(cached, "outwarehouseid_h"));
        assertEquals(101L, pk(cached, "transbillchannelid"));

        // a user without a login channel gets a bill without an out channel
        RequestContext.get().setCurrUserId(2L);
        FormView none = newBill();
        assertNull(none.getModel().getValue("outchannelid"));
        assertNull(none.getModel().getValue("saleorgid"));
        assertEquals("A", none.getModel().getValue("billstatus"));
    }

    @Test
    void openedBillShowsRowsAndSerialsAndInViewOnlyMoreAnswers() {
        // VIEW mode with billid 801 loads the stored bill and its single row with two serials.
        FormView v = open(OperationStatus.VIEW, null, 801L);
        assertEquals("DB801", v.getModel().getValue("billno"));
        assertEquals(102L, pk(v, "inchannelid"));
        assertEquals(501L, pk(v, "itemid", 0));
        assertEquals(211L, pk(v, "outlocationid", 0));
        assertEquals(213L, pk(v, "inlocationid", 0));
        assertEquals(601L, pk(v, "lotid", 0));
        assertEquals("x1.png", value(v, "thumbnail", 0));
        // The row keeps its serials as a JSON map from number to serial id. The row's own serial
        // fields hold the first entry, and the header view joins all the numbers with CRLF.
        assertEquals(JSON.parseObject("{'S1': 701, 'S2': 702}"), JSON.parseObject((String) value(v, "mulserialnumber", 0)));
        assertEquals("S1", value(v, "serialnumber", 0));
        assertEquals(701L, pk(v, "serialid", 0));
        assertEquals("S1\r\nS2", v.getModel().getValue("viewserialnumber"));
        // The add click in view mode must leave the stored quantity of 2 unchanged.
        v.click("add");
        assertDecimal("2", value(v, "approveqty", 0));
        v.click("btnmore");
        // In view mode the details form appears among the shown forms instead of as a child, and
        // it receives the bill's in channel 102.
        assertEquals("ocdma_transbill_more", v.getShownForms().get(0).getFormId());
        assertEquals(102L, v.getShownForms().get(0).getCustomParams().get("inchannelid"));
    }

    @Test
    void reSavingAnOpenedBillKeepsItsSerials() {
        FormView v = open(OperationStatus.EDIT, null, 801L);
        // Bill type 5071 says transmode "1", but the stored "3" must survive the save. Defaults
        // from the bill type must therefore not overwrite a loaded bill.
        v.click("save");
        DynamicObject stored = DataStore.get("ococic_transbill", 801L);
        assertEquals(DynamicObject.toDate("2025-07-15"), stored.getDate("bizdate"));
        assertEquals("0", stored.getString("transbilltype"));
        assertEquals("3", stored.getString("transmode"));
        List<Long> serials = stored.getDynamicObjectCollection("itementry").get(0)
                .getDynamicObjectCollection("subentryentity").stream().map(r -> r.getLong("serialid_id")).collect(Collectors.toList());
        assertEquals(List.of(701L, 702L), serials);
    }

    @Test
    void billTypeF7LeavesOutType2AndPickingAppliesItsParameters() {
        FormView v = newBill();
        // With bill type 5071, transbilltype "0", the in-channel lookup offers only the out
        // channel 101 itself.
        assertEquals(List.of(101L), f7(v, "inchannelid", -1));
        v.pick(101L);
        // 5073 is left out because its parameter transbilltype is "2", and 5074 is left out
        // because its status is A and not C.
        assertEquals(List.of(5071L, 5072L), f7(v, "billtypeid", -1));
        v.pick(5072L);
        // Changing the type clears the in channel already picked and copies 5072's type "1", mode
        // "2" and driver B.
        assertNull(v.getModel().getValue("inchannelid"));
        assertEquals("1", v.getModel().getValue("transbilltype"));
        assertEquals("2", v.getModel().getValue("transmode"));
        assertEquals("B", v.getModel().getValue("transbilldriver"));
    }

    @Test
    void outChannelChangeResetsRowsCurrencyWarehouseAndOrg() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        // Row warehouse 202 is set by hand so the test can show it being replaced when the out
        // channel changes.
        v.setValue("outwarehouseid", 202L, row);
        // The candidates are the channels of user 1's two business-partner rows.
        assertEquals(List.of(101L, 104L), f7(v, "outchannelid", -1));
        v.pick(104L);
        assertEquals(104L, pk(v, "outownerid", row));
        assertEquals(104L, pk(v, "outkeeperid", row));
        // Channel 104 owns only warehouse 204, and both the row and the header take it.
        assertEquals(204L, pk(v, "outwarehouseid", row));
        assertEquals(204L, pk(v, "outwarehouseid_h"));
        // Channel 104 has currency 21 and sale org 14. Org 14's company 11 still gives base
        // currency 21, so settle equals base and the rate is 1.
        assertEquals(21L, pk(v, "settlecurrencyid"));
        assertEquals(14L, pk(v, "saleorgid"));
        assertEquals(11L, pk(v, "settleorgid"));
        assertDecimal("1", v.getModel().getValue("exchangerate"));
        assertEquals(104L, pk(v, "transbillchannelid"));
        // Going through 101 first sets the rate back to 0.91, so the check after switching to 106
        // proves that the rate is recomputed. Channel 106 has currency 21 and org 12, giving base
        // 21 and rate 1.
        v.setValue("outchannelid", 101L, -1);
        v.setValue("outchannelid", 106L, -1);
        assertDecimal("1", v.getModel().getValue("exchangerate"));
    }

    @Test
    void inChannelF7NeedsOutChannelAndOffersDescendantsAndChangeFillsRows() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        v.setValue("billtypeid", 5072L, -1);
        // The out channel is cleared after choosing type 5072, so the lookup below is refused for
        // lack of an out channel and not because of the bill type.
        v.setValue("outchannelid", null, -1);
        assertNull(v.f7("inchannelid", -1));
        assertEquals("tip: 请先选择调出渠道。", last(v));
        v.setValue("outchannelid", 101L, -1);
        // Sorting is needed because the lookup's order for 102, 103 and 104 is not part of the
        // expectation.
        assertEquals(List.of(102L, 103L, 104L), f7(v, "inchannelid", -1).stream().sorted().collect(Collectors.toList()));
        v.pick(102L);
        // 203 is the only warehouse owned by channel 102; it fills the header and the row, and the
        // row's in owner and keeper become 102.
        assertEquals(203L, pk(v, "inwarehouseid_h"));
        assertEquals(102L, pk(v, "inownerid", row));
        assertEquals(102L, pk(v, "inkeeperid", row));
        assertEquals(203L, pk(v, "inwarehouseid", row));
        // Driver A keeps the source channel on the out side, so picking an in channel leaves it at
        // 101.
        assertEquals(101L, pk(v, "transbillchannelid"));
    }

    @Test
    void headerWarehouseF7NeedsChannelAndFillsOnlyEmptyRows() {
        FormView v = newBill();
        // The new bill has no in channel yet, so the in-warehouse lookup is refused with a tip.
        assertNull(v.f7("inwarehouseid_h", -1));
        assertEquals("tip: 请先选择调入渠道。", last(v));
        int kept = addRow(v, 502L);
        v.setValue("outwarehouseid", 201L, kept);
        int empty = addRow(v, 502L);
        // These are the warehouses owned by out channel 101.
        assertEquals(List.of(201L, 202L), f7(v, "outwarehouseid_h", -1));
        v.pick(202L);
        // Row kept already had 201 and keeps it; only the row with an empty warehouse takes the
        // picked 202.
        assertEquals(201L, pk(v, "outwarehouseid", kept));
        assertEquals(202L, pk(v, "outwarehouseid", empty));
    }

    @Test
    void saleOrgAndDriverChangesRecomputeSettleOrgRateAndSourceChannel() {
        FormView v = open(OperationStatus.ADDNEW, "103", null);
        // Cached channel 103 is the child of 102, so driver A gives 102.
        assertEquals(102L, pk(v, "transbillchannelid"));
        v.setValue("saleorgid", 13L, -1);
        // Org 13 has no company, so it settles for itself. It has no accounting-system row either,
        // so there is no rate table, and the rate falls back to 1.
        assertEquals(13L, pk(v, "settleorgid"));
        assertNull(v.getModel().getValue("exchangeratetable"));
        assertDecimal("1", v.getModel().getValue("exchangerate"));
        v.setValue("inchannelid", 105L, -1);
        v.setValue("transbilldriver", "B", -1);
        // Under driver B the source channel follows the in channel. Channel 105 has no parent, so
        // it stays 105.
        assertEquals(105L, pk(v, "transbillchannelid"));
    }

    @Test
    void itemPickerGetsSellableItemsAndAddsOneRowPerReturnedId() {
        FormView v = newBill();
        addRow(v, 501L);
        v.click("btnselectitem");
        FormView picker = v.getLastChild();
        Map<String, Object> params = picker.getFormShowParameter().getCustomParams();
        // selected lists the items already on rows. ids lists items sellable to channel 101, and
        // 503 drops out through its sale-control row for org 12 and channel 101.
        assertEquals(List.of(501L), params.get("selected"));
        assertEquals(List.of(501L, 502L), params.get("ids"));
        // One row is added for each returned id. Closing the picker hands the answer back to the
        // bill.
        picker.returnDataToParent(new Object[] { 502L });
        picker.close();
        assertEquals(502L, pk(v, "itemid", 1));
        // The new row starts at quantity 1 and takes out owner 101 and default delivery warehouse
        // 201.
        assertDecimal("1", value(v, "approveqty", 1));
        assertEquals(101L, pk(v, "outownerid", 1));
        assertEquals(201L, pk(v, "outwarehouseid", 1));
    }

    @Test
    void itemChangeFillsMaterialUnitsAndThumbnail() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        assertEquals(411L, pk(v, "materialid", row));
        // unit comes from the item's stock unit 302, while baseunit and assistunitid come from its
        // base unit 301 and assist unit 302.
        assertEquals(302L, pk(v, "unit", row));
        assertEquals(301L, pk(v, "baseunit", row));
        assertEquals(302L, pk(v, "assistunitid", row));
        // Item 502 has no serial unit, so the field stays empty and reads as 0.
        assertEquals(0L, pk(v, "serialunitid", row));
        assertEquals("case.png", value(v, "thumbnail", row));
    }

    @Test
    void quantityStepsNeverGoBelowZeroAndConvertToBaseUnit() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        v.click("add");
        assertDecimal("1", value(v, "approveqty", row));
        // Item 502's unit 302 converts as numerator 50 over denominator 1 to base unit 301, so 1
        // case gives 50.
        assertDecimal("50", value(v, "approvebaseqty", row));
        v.click("reduce");
        v.click("reduce");
        // The second reduce would make -1, but the quantity stays at 0.
        assertDecimal("0", value(v, "approveqty", row));
        v.setValue("approveqty", "1.5", row);
        assertDecimal("75", value(v, "approvebaseqty", row));
        v.setValue("itemid", 501L, row);
        v.setValue("approveqty", 3, row);
        // Item 501 uses serials and has serial unit 301, the same as its stock unit, so the serial
        // quantity follows the quantity of 3.
        assertDecimal("3", value(v, "serialqty", row));
    }

    @Test
    void serialPickerGetsRowValuesAndItsAnswerSetsQtyAndSerials() {
        FormView v = newBill();
        int row = addRow(v, 501L);
        v.setValue("approveqty", 1, row);
        v.click("btnselectsn");
        FormView sn = v.getLastChild();
        Map<String, Object> params = sn.getFormShowParameter().getCustomParams();
        // The picker gets the row's item and unit, the bill's out channel and the row thumbnail.
        assertEquals(501L, params.get("itemid"));
        assertEquals(301L, params.get("unitid"));
        assertEquals(101L, params.get("outchannelid"));
        assertEquals("x1.png", params.get("thumbnail"));
        sn.returnDataToParent(JSON.parseObject("{'S1': 701, 'S2': 702}"));
        sn.close();
        // The quantity is set from the answer's count of two serials, replacing the 1 entered
        // before.
        assertDecimal("2", value(v, "approveqty", row));
        assertEquals(701L, pk(v, "serialid", row));
        assertEquals("S1", value(v, "serialnumber", row));
        assertEquals("S1\r\nS2", v.getModel().getValue("viewserialnumber"));
    }

    @Test
    void scanningAddsInStockSerialsToMatchingRowsOrTellsWhy() {
        FormView v = newBill();
        // The app-method route uses key qrcode_str and asks to continue after a hit; the later
        // scans go through the scancode event.
        v.customEvent("callappmethod", "scanQRCode", "{\"qrcode_str\": \"S1\"}");
        assertEquals("扫码成功，继续？", v.getConfirmMessage());
        // With no rows, the first serial creates row 0 and copies its stock location 211.
        assertEquals(701L, pk(v, "serialid", 0));
        assertEquals(211L, pk(v, "outlocationid", 0));
        scan(v, "S2");
        // S2 has the same item as S1, so it joins row 0 and raises the quantity to 2 instead of
        // adding a row.
        assertEquals(1, v.getModel().getEntryRowCount("itementry"));
        assertDecimal("2", value(v, "approveqty", 0));
        scan(v, "S2");
        // Row numbers in the tips count from 1.
        assertEquals("tip: 序列号【S2】在第1行已存在。", last(v));
        scan(v, "S3");
        // S3 has snstatus "2" and is refused, while in-stock serials have "1".
        assertEquals("tip: 序列号【S3】不存在或非在库状态", last(v));
        scan(v, "C1");
        // C1's item 502 does not use serials. The first scan adds row 2, and the second scan is
        // refused because that item is already on row 2.
        scan(v, "C1");
        assertEquals("tip: 商品在第2行已存在。", last(v));
        v.setValue("outchannelid", null, -1);
        // Without an out channel the serial search finds nothing, even for S1.
        scan(v, "S1");
        assertEquals("tip: 获取序列号查询结果为空", last(v));
    }

    @Test
    void choosingARowSerialCopiesItsStockDataAndClearingClearsIt() {
        FormView v = newBill();
        int row = addRow(v, 501L);
        v.setValue("serialid", 701L, row);
        // Serial 701 supplies lot 601, lot number L1, its effective date as the expiry date, aux
        // 611, warehouse 201 and location 211.
        assertEquals(601L, pk(v, "lotid", row));
        assertEquals("L1", value(v, "lotnumber", row));
        assertEquals(DynamicObject.toDate("2027-01-10"), value(v, "expiredate", row));
        assertEquals(611L, pk(v, "auxptyid", row));
        assertEquals(201L, pk(v, "outwarehouseid", row));
        assertEquals(211L, pk(v, "outlocationid", row));
        v.setValue("serialid", null, row);
        // Clearing the serial also clears the owner, not only the values copied from the serial.
        assertEquals(0L, pk(v, "lotid", row));
        assertNull(value(v, "productdate", row));
        assertEquals(0L, pk(v, "outwarehouseid", row));
        assertEquals(0L, pk(v, "outownerid", row));
    }

    @Test
    void rowWarehouseClearsLocationAndLocationAndUnitF7sAreLimited() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        v.setValue("outwarehouseid", 201L, row);
        // Only locations belonging to warehouse 201 are offered.
        assertEquals(List.of(211L, 212L), f7(v, "outlocationid", row));
        v.pick(212L);
        v.setValue("outwarehouseid", 202L, row);
        // A new warehouse clears the location picked for the old one, because 212 may not belong
        // to it.
        assertEquals(0L, pk(v, "outlocationid", row));
        v.setValue("outwarehouseid", null, row);
        assertNull(v.f7("outlocationid", row));
        assertEquals("tip: 请先选择调出仓库。", last(v));
        assertNull(v.f7("inlocationid", row));
        assertEquals("tip: 请先选择调入仓库。", last(v));
        // The unit lookup offers material 411's base unit and its conversion unit.
        assertEquals(List.of(301L, 302L), f7(v, "unit", row));
        v.setValue("itemid", null, row);
        assertNull(v.f7("unit", row));
        assertEquals("tip: 请先选择商品编码。", last(v));
    }

    @Test
    void moreDetailsAnswerIsWrittenBackWarehouseBeforeLocation() {
        FormView v = newBill();
        int row = addRow(v, 502L);
        v.click("btnmore");
        FormView more = v.getLastChild();
        assertEquals(502L, more.getFormShowParameter().getCustomParams().get("itemid"));
        // Warehouses must be written before locations: setting a warehouse clears the row's
        // location, so the other order would lose 212 and 213.
        more.returnDataToParent(JSON.parseObject("{'outwarehouseid': 202, 'outlocationid': 212, 'inwarehouseid': 203,"
                + " 'inlocationid': 213, 'lotnumber': 'L9', 'productdate': '2024-02-01 00:00:00', 'outownerid': 104}"));
        more.close();
        assertEquals(202L, pk(v, "outwarehouseid", row));
        assertEquals(212L, pk(v, "outlocationid", row));
        assertEquals(213L, pk(v, "inlocationid", row));
        assertEquals("L9", value(v, "lotnumber", row));
        assertEquals(DynamicObject.toDate("2024-02-01"), value(v, "productdate", row));
        assertEquals(104L, pk(v, "outownerid", row));
    }

    @Test
    void editingAnAuxiliaryValueStoresTheCombinationOnTheCurrentRow() {
        FormView v = newBill();
        addRow(v, 502L);
        int row = addRow(v, 502L);
        v.setValue("auxptyid", 611L, row);
        // Editing one property of the combination keeps the others, so color stays black while
        // size becomes 64G.
        v.setValue("$$auxptyid__size", "64G", row);
        DynamicObject aux = (DynamicObject) value(v, "auxptyid", row);
        assertEquals("black", aux.getString("color"));
        assertEquals("64G", aux.getString("size"));
        // Only the current row changes; row 0 still has no aux value.
        assertEquals(0L, pk(v, "auxptyid", 0));
    }

    @Test
    void rowClickAndRowDeletionShowThatRowsSerials() {
        FormView v = newBill();
        scan(v, "S1");
        addRow(v, 502L);
        // Clicking a row shows that row's serials. Row 1 holds item 502 without serials and shows
        // an empty string, not null.
        v.rowClick("itementry", 0);
        assertEquals("S1", v.getModel().getValue("viewserialnumber"));
        v.rowClick("itementry", 1);
        assertEquals("", v.getModel().getValue("viewserialnumber"));
        // deleteentry removes the current row 1, and row 0's serial S1 is shown again.
        v.invokeOperation("deleteentry");
        assertEquals("S1", v.getModel().getValue("viewserialnumber"));
        v.invokeOperation("deleteentry");
        assertEquals("", v.getModel().getValue("viewserialnumber"));
    }

    @Test
    void saveStoresANewBillAndWritesIdAndNumberBack() {
        FormView v = newBill();
        scan(v, "S1");
        scan(v, "S2");
        int row = addRow(v, 502L);
        v.setValue("approveqty", 3, row);
        // The save writes the new id and bill number back into the model, which pk and billno read
        // below.
        v.click("save");
        long id = pk(v, "id");
        DynamicObject bill = DataStore.get("ococic_transbill", id);
        assertEquals(bill.getString("billno"), v.getModel().getValue("billno"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(1L, bill.getLong("creator_id"));
        // Sum of row quantities: 2 scanned serials on the first row plus 3 on the second gives 5.
        assertDecimal("5", bill.get("sumqty"));
        assertEquals(List.of(701L, 702L), bill.getDynamicObjectCollection("itementry").get(0)
                .getDynamicObjectCollection("subentryentity").stream().map(r -> r.getLong("serialid_id")).collect(Collectors.toList()));
    }

    @Test
    void saveRefusesMissingRowsItemsQuantitiesAndSerials() {
        FormView v = newBill();
        v.click("save");
        // The checks run in the order exercised here, and each refusal stops the save before
        // anything is stored.
        assertEquals("tip: 商品明细不能为空。", last(v));
        v.click("btnnew");
        v.click("save");
        assertEquals("tip: 商品不能为空。", last(v));
        v.setValue("itemid", 501L, 0);
        v.click("save");
        assertEquals("tip: 第1行商品数量不能为0。", last(v));
        v.click("add");
        v.click("save");
        assertEquals("tip: 第1行商品已启用序列号管理，序列号必录。", last(v));
        v.invokeOperation("deleteentry");
        scan(v, "S1");
        v.click("add");
        v.click("save");
        // The scan gives 1 serial, and the add raises the quantity to 2, so the counts differ.
        assertEquals("tip: 第1行商品序列号数量和序列号条数不一致。", last(v));
        // Only the preloaded bill 801 is stored, which proves that none of the refused saves wrote
        // anything.
        assertEquals(1, DataStore.all("ococic_transbill").size());

        // Channel 104 has isnotcontrolsn set, so a serial item without serials still saves there.
        FormView exempt = open(OperationStatus.ADDNEW, "104", null);
        addRow(exempt, 501L);
        exempt.click("add");
        exempt.click("save");
        assertTrue(pk(exempt, "id") > 0);
    }

    @Test
    void submitAndOneClickTransferMoveTheStoredBill() {
        FormView v = newBill();
        scan(v, "S1");
        // Submit from a new bill first saves it, then moves it to status B in both the store and
        // the model.
        v.click("submit");
        long id = pk(v, "id");
        assertEquals("B", DataStore.get("ococic_transbill", id).getString("billstatus"));
        assertEquals("B", v.getModel().getValue("billstatus"));
        // The form records "0" under nextsubmittime in its page cache after the submit.
        assertEquals("0", v.getPageCache().get("nextsubmittime"));
        v.click("trans");
        assertEquals("C", DataStore.get("ococic_transbill", id).getString("billstatus"));
        assertEquals("success: 一键调拨成功", last(v));

        FormView fresh = newBill();
        scan(fresh, "S2");
        // Trans on an unsaved bill saves, submits, audits and pushes in one step, ending at C with
        // ispushed set.
        fresh.click("trans");
        DynamicObject bill = DataStore.get("ococic_transbill", pk(fresh, "id"));
        assertEquals("C", bill.getString("billstatus"));
        assertTrue(bill.getBoolean("ispushed"));
    }

    @Test
    void aRefusedSaveStopsTheSubmitAndARefusedAuditStopsThePush() {
        FormView opened = open(OperationStatus.EDIT, null, 801L);
        // A zero quantity makes the save inside the submit fail, so the stored status must stay A.
        opened.setValue("approveqty", 0, 0);
        opened.click("submit");
        assertEquals("tip: 第1行商品数量不能为0。", last(opened));
        assertEquals("A", DataStore.get("ococic_transbill", 801L).getString("billstatus"));

        // The plugin refuses only the audit operation, adding an error for the bill, so saving and
        // submitting still pass.
        OperationServiceHelper.register("ococic_transbill", new OperationServiceHelper.OperationPlugin() {
            @Override
            public boolean validate(String operateKey, DynamicObject bill, OperateOption option, OperationResult result) {
                if ("audit".equals(operateKey)) {
                    result.addError(bill.getPkValue(), "审核不通过。", ErrorLevel.Error);
                }
                return !"audit".equals(operateKey);
            }

            @Override
            public void afterOperation(String operateKey, DynamicObject bill) {
            }
        });
        try {
            FormView v = newBill();
            scan(v, "S1");
            v.click("trans");
            DynamicObject bill = DataStore.get("ococic_transbill", pk(v, "id"));
            // The bill stops at B after its refused audit and is not pushed. The form's last
            // notification carries the audit error text.
            assertEquals("B", bill.getString("billstatus"));
            assertFalse(bill.getBoolean("ispushed"));
            assertTrue(last(v).contains("审核不通过。"), last(v));
        } finally {
            // The finally block replaces the plugin with null even if an assertion fails, so later
            // tests do not run with audits refused.
            OperationServiceHelper.register("ococic_transbill", null);
        }
    }
}
