/*
 * Drives the mobile sale order form "ocdma_saleorder_add" against an in-memory DataStore filled
 * from DATA, and checks the model values, notifications, prompts and control states that follow.
 * The tests act through FormView clicks, value changes, F7 picks and child forms. setUp gives each
 * test a fresh store and form registry, with user 1 as the current user. Most tests open the order
 * the way the cart page does, through fromCart, so the cart rows named in cartids become the first
 * item rows. Row values are read through v, and amounts are compared with assertDecimal, so every
 * number asserted can be traced back to a fixture row.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.DataStore;

class SaleOrderEditTest {

    /**
     * Id of the order line type in DATA whose offsettype is '2'. Marking a row as a present
     * switches the row to this type, and the test for ordinary users checks that it is kept out of
     * the line type F7.
     */
    private static final long GIFT = 1275450424601722880L;

    /**
     * Each key is an entity and each array holds its rows. Facts the tests lean on: item 201 costs
     * 4.5, with an order rule of minimum 6 in steps of 6, and its material converts 24 base units
     * to one unit 42. Combination 203 holds 2 of item 206 and 1 of item 202 per parent. Rebate
     * account 181 holds 500 on account type 161, and 182 holds 30 on type 162. Cart 401 is 3 of
     * item 202 at 88, which comes to 264.
     */
    private static final String DATA = "{"
            + "'ocbase_sysparam': [{'id': 901, 'number': 'isuserebateamount', 'value': '1'}, {'id': 902, 'number': 'isauxunitorder', 'value': '1'}],"
            + "'bos_org': [{'id': 11}, {'id': 12, 'company': 11}],"
            + "'bd_currency': [{'id': 21, 'amtprecision': 2}],"
            + "'bd_measureunits': [{'id': 41, 'name': '听'}, {'id': 42, 'name': '件', 'precision': 2}],"
            + "'bd_taxrate': [{'id': 51, 'taxrate': 13}],"
            + "'bd_material': [{'id': 61, 'taxrate': 51, 'baseunit': 41, 'unitentry': [{'unit': 42, 'numerator': 24, 'denominator': 1}]},"
            + "  {'id': 62, 'taxrate': 51, 'baseunit': 41, 'isuseauxpty': true}, {'id': 63, 'taxrate': 51, 'baseunit': 41}],"
            + "'bd_auxproperty': [{'id': 71, 'color': '干红'}],"
            + "'bos_usertype': [{'id': 1}],"
            + "'bos_user': [{'id': 1}, {'id': 2, 'usertypes': [1]}],"
            + "'ocdbd_channel': [{'id': 101, 'enable': '1', 'status': 'C', 'currency': 21, 'balancechannel': 101, 'orderchannel': 101}],"
            + "'ocdbd_channel_authorize': [{'id': 121, 'orderchannel': 101, 'saleorg': 12, 'enable': '1', 'supplyrelation': 'A'}],"
            + "'ocdbd_channeladdress': [{'id': 131, 'orderchannel': 101, 'status': 'C'}, {'id': 132, 'orderchannel': 101, 'status': 'A'},"
            + "  {'id': 133, 'orderchannel': 101, 'status': 'C'}],"
            + "'ocdbd_bizpartneruser': [{'user': 1, 'orderchannelid': 101, 'status': 'C', 'enable': '1'},"
            + "  {'user': 2, 'orderchannelid': 101, 'status': 'A', 'enable': '1'}],"
            + "'ocdbd_orderlinetype': [{'id': 151, 'enable': '1', 'isdefault': true, 'offsettype': '1', 'moneyaccountid': 161},"
            + "  {'id': 152, 'enable': '1', 'offsettype': '1', 'moneyaccountid': 162}, {'id': " + GIFT + ", 'enable': '1', 'offsettype': '2'}],"
            + "'ocdbd_incentiveaccount': [{'id': 161, 'accounttype': 'A'}, {'id': 162, 'accounttype': 'C'}, {'id': 163}],"
            + "'ocdbd_receiptoffset': [{'id': 171, 'type': '1', 'moneyaccountid': 161, 'enable': '1'}, {'id': 172, 'type': '1', 'moneyaccountid': 162, 'enable': '1'},"
            + "  {'id': 173, 'type': '2', 'moneyaccountid': 163, 'enable': '1'}, {'id': 174, 'type': '3', 'moneyaccountid': 163, 'enable': '1'}],"
            + "'ocbase_rebateaccount': [{'id': 181, 'channel': 101, 'accounttype': 161, 'availablebalance': 500},"
            + "  {'id': 182, 'channel': 101, 'accounttype': 162, 'availablebalance': 30}],"
            + "'ocdbd_iteminfo': [{'id': 201, 'enable': '1', 'status': 'C', 'material': 61, 'orderunit': 41, 'assistunit': 42},"
            + "  {'id': 202, 'enable': '1', 'status': 'C', 'material': 62, 'orderunit': 41},"
            + "  {'id': 203, 'enable': '1', 'status': 'C', 'material': 63, 'orderunit': 41},"
            + "  {'id': 204, 'enable': '0', 'status': 'C', 'material': 63, 'orderunit': 41},"
            + "  {'id': 206, 'enable': '1', 'status': 'C', 'material': 63, 'orderunit': 41}],"
            + "'ocdbd_itemcombination': [{'id': 211, 'combitemid': 203, 'status': 'C', 'isonsell': '1',"
            + "  'itemdetail': [{'item': 206, 'qty': 2, 'pricepercent': 40}, {'item': 202, 'qty': 1, 'pricepercent': 60}]}],"
            + "'ocbase_itemprice': [{'item': 201, 'price': 4.5}, {'item': 202, 'price': 88}, {'item': 203, 'price': 50}, {'item': 206, 'price': 10}],"
            + "'ocbase_orderqtyrule': [{'item': 201, 'minqty': 6, 'qty': 6}],"
            + "'ocdma_cartentity': [{'id': 401, 'item': 202, 'qty': 3}, {'id': 402, 'item': 203, 'qty': 2}, {'id': 403, 'item': 201, 'qty': 6}],"
            + "'ocbsoc_saleorder': [{'id': 501, 'billno': 'SO501', 'billstatus': 'A', 'saleorgid': 12, 'orderchannelid': 101, 'balancechannelid': 101,"
            + "  'settlecurrencyid': 21, 'itementry': [{'id': 511, 'seq': 1, 'itemid': 202, 'unit': 41, 'approveqty': 1, 'taxprice': 60, 'orderlinetypeid': 151}],"
            + "  'recentryentity': [{'id': 521, 'seq': 1, 'receiptoffsetid': 171, 'accounttypeid': 161, 'billamount': 60, 'usedamount': 60}]}]}";

    @BeforeEach
    void setUp() {
        // The store is cleared before the form registry is reset and the fixture reloaded, so rows
        // and child views left by an earlier test cannot leak into this one.
        DataStore.clear();
        FormView.reset();
        DataStore.loadJson(JSON.parseObject(DATA));
        // User 1 is the partner user with status 'C' and carries no user type. Tests that need
        // user 2, who carries user type 1, switch users themselves.
        RequestContext.get().setCurrUserId(1L);
    }

    private static void load(String json) {
        // Loads extra rows after setUp, so that a single test can turn on a parameter or add a
        // control row without touching DATA.
        DataStore.loadJson(JSON.parseObject(json));
    }

    /** A new order from the cart rows, opened the way the cart page opens it. */
    private static FormView fromCart(String cartIds) {
        // The order is shown as a child of a cart view, so the order form sees the cart page as
        // its parent, as it does in the app.
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId("ocdma_saleorder_add");
        p.setStatus(OperationStatus.ADDNEW);
        // 121 is the channel authorisation row linking channel 101 to sale org 12. cartids is a
        // comma-separated list of ocdma_cartentity ids whose items become the first rows.
        p.setCustomParams(new HashMap<>(Map.of("supplyrelationid", 121L, "cartids", cartIds)));
        FormShowParameter cart = new MobileFormShowParameter();
        cart.setFormId("ocdma_cart");
        FormView cartView = FormView.open(cart, null);
        cartView.showForm(p);
        // showForm registers the order as the cart view's newest child, so getLastChild returns
        // the order view, not the cart.
        return cartView.getLastChild();
    }

    /** An order with one row of item 202 (qty 3 at 88) and a new row of item 201 (qty 0), the current row. */
    private static FormView withBeerRow() {
        FormView order = fromCart("401");
        // addentry adds row 1 and opens the item F7. Picking 201 fills that row, and it stays the
        // current row.
        order.click("addentry");
        order.pick(201);
        return order;
    }

    private static Object v(FormView view, String key, int row) {
        // A negative row reads a header field, and any other row reads that row of the entry.
        Object value = row < 0 ? view.getModel().getValue(key) : view.getModel().getValue(key, row);
        // Reference fields are reduced to their primary key, so tests can compare them with plain
        // ids such as 201L.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "6" matches both 6 and 6.000000. The message shows both
        // values when they differ.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static List<Object> candidates(FormView view, String key, int row) {
        // Returns the ids the field's F7 would list for that row, in the order the view returns
        // them.
        return view.f7(key, row).stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void addEntryOpensTheItemF7AndThePickFillsTheRowWithPriceAndDefaultLineType() {
        FormView order = withBeerRow();
        assertEquals(2, order.getModel().getEntryRowCount("itementry"));
        assertEquals(201L, v(order, "itemid", 1));
        assertEquals(61L, v(order, "materialid", 1));
        assertEquals(41L, v(order, "unit", 1));
        assertEquals("听", v(order, "unitname", 1));
        assertEquals(42L, v(order, "auxunit", 1));
        assertEquals(51L, v(order, "taxrateid", 1));
        assertDecimal("13", v(order, "taxrate", 1));
        assertDecimal("4.5", v(order, "taxprice", 1));
        assertEquals(151L, v(order, "orderlinetypeid", 1));
        // No quantity was typed, so the 6 comes from the order quantity rule of item 201, whose
        // minimum is 6. Line type 151 is the one marked isdefault in DATA.
        assertDecimal("6", v(order, "qty", 1));
        assertEquals(2, v(order, "entrycount", -1));
        // the item list closed without a pick returns nothing and changes nothing
        order.click("addentry");
        // Calling the first plugin's callback with null return data stands in for the F7 closing
        // without a pick. The row that addentry added stays, which is why the count is 3.
        order.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(order.getControl("itemid"), "itemid", null));
        assertEquals(3, order.getModel().getEntryRowCount("itementry"));
    }

    @Test
    void addingOrDeletingRowsAfterAPromotionRanAsksToUndoItFirst() {
        FormView order = fromCart("401");
        // Any non-empty promotionupatetime marks the order as having run promotions. Both entry
        // buttons then ask for confirmation instead of acting.
        order.setValue("promotionupatetime", "2026-12-17", -1);
        order.click("addentry");
        assertEquals("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", order.getConfirmMessage());
        order.click("deleteentry");
        // The count still being 1 shows that neither addentry nor deleteentry changed the rows
        // while the confirmation was pending.
        assertEquals(1, order.getModel().getEntryRowCount("itementry"));
    }

    @Test
    void theItemPickerOffersSellableItemsAndAddsOneRowPerPickWithCombinationChildren() {
        // This control row puts item 201 out of sale for org 12 and channel 101, and item 204 is
        // disabled in DATA. Neither appears in the picker's ids.
        load("{'ocdbd_itemnsalecontrol': [{'saleorg': 12, 'channel': 101, 'item': 201}]}");
        FormView order = fromCart("401");
        order.click("itemselect_btn");
        FormView picker = order.getLastChild();
        assertEquals("ocdbd_itemmobf7", picker.getEntityId());
        assertEquals(List.of(202L, 203L, 206L), picker.getFormShowParameter().getCustomParam("ids"));
        // Picks are appended in the order returned. 203 is a combination, so its children, 206 and
        // 202, are inserted right after it.
        picker.returnDataToParent(new Object[] { 206L, 203L });
        picker.close();
        List<DynamicObject> rows = order.getModel().getEntryEntity("itementry");
        // Row order is: the cart row 202, pick 206, pick 203, and then its children 206 and 202.
        assertEquals(List.of(202L, 206L, 203L, 206L, 202L), rows.stream().map(r -> r.getLong("itemid_id")).toList());
        assertDecimal("1", rows.get(1).get("qty"));
        assertDecimal("1", rows.get(2).get("qty"));
        long parentId = rows.get(2).getLong("id");
        assertEquals(parentId, rows.get(3).getLong("combineparentid"));
        assertEquals(parentId, rows.get(4).getLong("combineparentid"));
        // Each child's quantity is the parent's 1 times the quantity in itemdetail, so 1 × 2 gives
        // 2 for item 206.
        assertDecimal("2", rows.get(3).get("qty"));
        assertEquals(151L, v(order, "orderlinetypeid", 2));
    }

    @Test
    void changingTheItemRefillsTheRowAndClearingItClearsThePrices() {
        FormView order = withBeerRow();
        assertEquals(false, v(order, "isuseauxpty", 1));
        order.setValue("itemid", 202L, 1);
        assertEquals(62L, v(order, "materialid", 1));
        // Material 62 has isuseauxpty set, and the flag follows the newly chosen item.
        assertEquals(true, v(order, "isuseauxpty", 1));
        assertDecimal("88", v(order, "taxprice", 1));
        order.setValue("qty", "2", 1);
        // 2 × 88 gives 176, so the amount is recomputed from the new item's price.
        assertDecimal("176", v(order, "taxamount", 1));
        order.setValue("itemid", null, 1);
        assertNull(v(order, "materialid", 1));
        assertNull(v(order, "unit", 1));
        // Clearing the item clears its references and sets price and amount to zero rather than
        // leaving them null.
        assertDecimal("0", v(order, "taxprice", 1));
        assertDecimal("0", v(order, "taxamount", 1));
    }

    @Test
    void addAndReduceStepByTheOrderQuantityRuleOrOpenTheAuxPropertySelector() {
        FormView order = withBeerRow();
        order.click("add");
        // add steps by the rule's qty of 6, from 6 to 12. Two reduces go down to 0 without a tip,
        // so 0 is accepted even though it is below the minimum.
        assertDecimal("12", v(order, "qty", 1));
        order.click("reduce");
        order.click("reduce");
        assertDecimal("0", v(order, "qty", 1));
        assertDecimal("0", v(order, "taxamount", 1));
        assertTrue(order.getNotifications().isEmpty(), order.getNotifications().toString());
        order.click("add");
        // From 0, add goes straight back to one step of 6.
        assertDecimal("6", v(order, "qty", 1));

        order.rowClick("itementry", 0);
        // Row 0 holds item 202, whose material uses auxiliary properties. For that row add opens
        // the selector instead of changing the quantity, and passes the row index and current
        // quantity 3.
        order.click("add");
        FormView selector = order.getLastChild();
        assertEquals("ocdma_select_auxpty", selector.getEntityId());
        Map<String, Object> params = selector.getFormShowParameter().getCustomParams();
        assertEquals(0, params.get("index"));
        assertEquals(202L, params.get("itemid"));
        assertEquals(true, params.get("isadd"));
        assertDecimal("3", params.get("qty"));
    }

    @Test
    void theAuxPropertySelectorSetsTheAuxPropertyQuantitiesAndLabel() {
        FormView order = fromCart("401");
        order.click("auxpty_value");
        FormView selector = order.getLastChild();
        // Opened from the label, the selector is not in add mode.
        assertEquals(false, selector.getFormShowParameter().getCustomParam("isadd"));
        // The returned map names the target row through index. Its qty replaces the row quantity,
        // and auxpty sets the property.
        selector.returnDataToParent(new HashMap<>(Map.of("index", 0, "auxpty", 71L, "qty", new BigDecimal(2), "auxqty", BigDecimal.ZERO)));
        selector.close();
        assertEquals(71L, v(order, "auxptyid", 0));
        assertDecimal("2", v(order, "qty", 0));
        // 2 × 88 gives 176.
        assertDecimal("176", v(order, "taxamount", 0));
        Map<String, Object> label = ((CardEntry) order.getControl("itementry")).getCustomProperties("itementry", 0);
        // The card label of the row shows the color of auxiliary property 71 from DATA.
        assertEquals(Map.of("text", "干红"), label.get("auxpty_value"));
    }

    @Test
    void aQtyAgainstTheRuleGivesItsTipAndStrongControlReplacesIt() {
        FormView order = withBeerRow();
        order.setValue("qty", "7", 1);
        // 7 is not a multiple of the step of 6. Without strong control this is only a tip and the
        // value is kept.
        assertEquals(List.of("tip: 商品数量需按6听递增。"), order.getNotifications());
        assertDecimal("7", v(order, "qty", 1));
        // the kept quantity is priced: 7 * 4.5
        assertDecimal("31.5", v(order, "taxamount", 1));
        order.setValue("qty", "-2", 1);
        // A negative quantity is replaced by 1.
        assertDecimal("1", v(order, "qty", 1));

        // With isorderqtystrongcontrol on, a quantity below the minimum is replaced by the minimum
        // of 6, with the minimum-quantity tip.
        load("{'ocbase_sysparam': [{'number': 'isorderqtystrongcontrol', 'value': '1'}]}");
        order.setValue("qty", "4", 1);
        assertEquals("tip: 商品起订量为6听。", order.getNotifications().get(order.getNotifications().size() - 1));
        assertDecimal("6", v(order, "qty", 1));
    }

    @Test
    void aValidQtyConvertsTheAuxQtyMovesChildRowsAndRecomputesAmountsAndReceipts() {
        FormView order = withBeerRow();
        order.setValue("qty", "18", 1);
        // Unit 42 holds 24 base units, so 18 / 24 gives 0.75.
        assertDecimal("0.75", v(order, "auxqty", 1));
        // 18 × 4.5 gives 81.
        assertDecimal("81", v(order, "taxamount", 1));
        // totalqty is read back as the string "21", from 3 + 18.
        assertEquals("21", v(order, "totalqty", -1));
        // 264 + 81 gives 345. The receipt row on account 181 takes all of it because its balance
        // of 500 covers the sum.
        assertDecimal("345", v(order, "sumreceivableamount", -1));
        assertDecimal("345", v(order, "billamount", 0));

        FormView combination = fromCart("402");
        // Cart 402 gives parent 203 at row 0. Setting it to 3 moves child 206 to 3 × 2 = 6 and
        // child 202 to 3 × 1 = 3.
        combination.setValue("qty", "3", 0);
        assertDecimal("6", v(combination, "qty", 1));
        assertDecimal("3", v(combination, "qty", 2));
    }

    @Test
    void markingAGiftClearsAndLocksThePriceAndUnmarkingRestoresIt() {
        FormView order = fromCart("401");
        order.setValue("ispresent", true, 0);
        assertDecimal("0", v(order, "taxprice", 0));
        assertDecimal("0", v(order, "taxamount", 0));
        // standardprice keeps the list price of 88 while taxprice is zeroed, and unmarking
        // restores the price from it.
        assertDecimal("88", v(order, "standardprice", 0));
        assertEquals(GIFT, v(order, "orderlinetypeid", 0));
        // Enable states are keyed as "field#row".
        assertEquals(false, order.getEnable().get("taxprice#0"));
        order.setValue("ispresent", false, 0);
        assertDecimal("88", v(order, "taxprice", 0));
        // 3 × 88 gives 264 again, and the line type returns to the default 151.
        assertDecimal("264", v(order, "taxamount", 0));
        assertEquals(151L, v(order, "orderlinetypeid", 0));
        assertEquals(true, order.getEnable().get("taxprice#0"));
    }

    @Test
    void theLineTypeF7HidesTheGiftTypeFromOrdinaryUsersAndAChangeRecomputesTheReceipts() {
        FormView order = fromCart("401");
        // User 1 has no user type, so the gift line type is not offered.
        assertEquals(List.of(151L, 152L), candidates(order, "orderlinetypeid", 0));
        // Line type 152 points to money account 162, so the row's amount moves to receipt row 1,
        // which is offset 172 on account 162.
        order.pick(152);
        // the row's 264 now falls on account 162, whose balance is 30
        assertDecimal("0", v(order, "billamount", 0));
        assertDecimal("264", v(order, "billamount", 1));
        // 264 − 30 gives the 234.00 still to be paid.
        assertEquals("订单超额，至少还需打款234.00元", v(order, "tipmsg", 1));
        assertDecimal("88", v(order, "standardprice", 0));
        order.setValue("orderlinetypeid", null, 0);
        // Clearing the line type falls back to the default type 151 rather than leaving the row
        // without one.
        assertEquals(151L, v(order, "orderlinetypeid", 0));

        RequestContext.get().setCurrUserId(2L);
        // User 2 carries user type 1 in DATA, and the gift type is then listed.
        assertEquals(List.of(151L, 152L, GIFT), candidates(order, "orderlinetypeid", 0));
        order.pick(GIFT);
        // Picking the gift type marks the row as a present, the reverse of the ispresent test
        // above.
        assertEquals(true, v(order, "ispresent", 0));
    }

    @Test
    void anInvoiceTypeMakesTheTakerPhoneAndAddressRequiredAndTheTakerF7ListsPartnerUsers() {
        FormView order = fromCart("401");
        order.setValue("invoicetype", "1", -1);
        // "invoeicetakerid" is the field's key as spelled in the form.
        assertEquals(Boolean.TRUE, order.getMustInput().get("invoicephone"));
        assertEquals(true, order.getEnable().get("invoeicetakerid"));
        // Only user 1 is listed, as a partner user of channel 101 with status 'C'. User 2 has
        // status 'A'.
        assertEquals(List.of(1L), candidates(order, "invoeicetakerid", -1));
        order.setValue("invoicetype", "2", -1);
        assertEquals(Boolean.FALSE, order.getMustInput().get("invoeicetakerid"));
        assertEquals(false, order.getEnable().get("invoiceaddress"));
    }

    @Test
    void theAddressF7ListsTheChannelsAuditedAddressesAndTheAddressPageReturnsOne() {
        FormView order = fromCart("401");
        // Address 132 has status 'A' and is left out, so only the audited 'C' rows of channel 101
        // appear.
        assertEquals(List.of(131L, 133L), candidates(order, "receiveaddressid", -1));
        order.invokeOperation("selectaddress");
        FormView page = order.getLastChild();
        assertEquals("ocdbd_channeladdressmobf7", page.getEntityId());
        // The channel id is passed to the page as a string.
        assertEquals("101", page.getFormShowParameter().getCustomParam("channelid"));
        page.returnDataToParent(133L);
        page.close();
        assertEquals(133L, v(order, "receiveaddressid", -1));

        order.setValue("orderchannelid", null, -1);
        // Without a channel, the address F7 returns null and a tip is shown instead of listing
        // addresses.
        assertNull(order.f7("receiveaddressid", -1));
        assertEquals("tip: 请先设置渠道收货地址。", order.getNotifications().get(order.getNotifications().size() - 1));
    }

    @Test
    void aPrepaymentReceiptRowStaysAndANewRowOffersTheUnusedTypes() {
        FormView order = fromCart("401");
        // One receipt row is created for each of the four enabled offsets, in id order.
        assertEquals(List.of(171L, 172L, 173L, 174L), order.getModel().getEntryEntity("recentryentity").stream()
                .map(r -> r.getLong("receiptoffset_id")).toList());
        order.getModel().setEntryCurrentRowIndex("recentryentity", 2);
        // Row 2 is offset 173, whose type '2' is the one the message refuses to delete. The row
        // count confirms nothing was removed.
        order.invokeOperation("rec_deleteentry");
        assertEquals(List.of("message: 不能删除收款抵扣类型为预付款的分录行。"), order.getNotifications());
        order.getModel().setEntryCurrentRowIndex("recentryentity", 3);
        order.invokeOperation("rec_deleteentry");
        // Row 3, offset 174, is deletable, which frees offset 174 for the new row below.
        assertEquals(3, order.getModel().getEntryRowCount("recentryentity"));
        // 264 is the whole cart amount for 3 of item 202 at 88.
        assertDecimal("264", v(order, "sumrecamount", -1));

        order.invokeOperation("rec_newentry");
        // the offset F7 opened on its own and leaves out the types already used
        assertThrows(IllegalArgumentException.class, () -> order.pick(171));
        order.pick(174);
        assertEquals(174L, v(order, "receiptoffset", 3));
        // The account type comes from the chosen offset, 174 → 163.
        assertEquals(163L, v(order, "accounttype", 3));
        order.setValue("usedamount", "10", 3);
    }

    @Test
    void usedAmountsAreCheckedForSignAndBalanceThenTheTotalsAndPaymentsFollow() {
        FormView order = fromCart("401");
        // Account 181 holds 500, which covers the 264 drawn on it.
        assertEquals("余额充足", v(order, "tipmsg", 0));
        assertDecimal("264", v(order, "usedamount", 0));
        order.setValue("usedamount", "-5", 0);
        // Both bad values are refused with a tip each. -5 is negative on an offset that is not
        // manual, and 600 is above the balance of 500.
        order.setValue("usedamount", "600", 0);
        assertEquals(List.of("tip: 非手工调整的收款抵扣类型不允许输入负数。", "tip: 本次抵扣金额不能大于当前可用余额。"), order.getNotifications());
        // After the refusals the used amount is still the 264 set by the form.
        assertDecimal("264", v(order, "usedamount", 0));
        order.setValue("usedamount", "100", 0);
        // A negative value is accepted on row 3, offset 174, of type '3'.
        order.setValue("usedamount", "-20", 3);
        assertDecimal("120", v(order, "sumrecamount", -1));
        // 264 − 120 gives 144 not yet received.
        assertDecimal("144", v(order, "sumunrecamount", -1));
        assertEquals(1, order.getModel().getEntryRowCount("paymententryentity"));
        // A single payment row carries the 100 used on account 181.
        assertDecimal("100", v(order, "usedamount_p", 0));

        order.setValue("qty", "6", 0);
        // 6 × 88 gives 528, which is more than the balance of 500 on account 181.
        assertEquals("订单超额", v(order, "tipmsg", 0));
    }

    @Test
    void theBalanceModelTakesTheBalancesFromTheRebatePoolService() {
        // This turns off isuserebateamount, turns on the balance model, and adds pool 183 of 100
        // on account type 161. Pool 183 gives the two balance rules something to tell apart.
        load("{'ocbase_sysparam': [{'id': 901, 'number': 'isuserebateamount', 'value': '0'}, {'number': 'isenablebalmodel', 'value': '1'}],"
                + "'ocbase_rebateaccount': [{'id': 183, 'channel': 101, 'accounttype': 161, 'availablebalance': 100}]}");
        FormView order = fromCart("401");
        // the used row counts only its own pool; the unused row every pool of its account type
        assertEquals(181L, v(order, "cashpoolid", 0));
        assertDecimal("500", v(order, "availablebalance", 0));
        assertEquals(182L, v(order, "cashpoolid", 1));
        assertDecimal("30", v(order, "availablebalance", 1));
    }

    @Test
    void editingASavedOrderShowsNoBalanceTipWhenTheBalanceCoversTheUsedAmount() {
        // Opens saved order 501 in edit mode by its orderId parameter instead of from a cart.
        FormView order = FormView.open("ocdma_saleorder_add", OperationStatus.EDIT, new HashMap<>(Map.of("orderId", 501L)));
        assertTrue(order.getNotifications().isEmpty(), order.getNotifications().toString());
        assertDecimal("60", v(order, "usedamount", 0));
        // The balance of 500 covers the saved 60, so no balance tip is raised while loading.
        assertDecimal("500", v(order, "availablebalance", 0));
    }

    @Test
    void aChildRowCannotBeDeletedAloneAndDeletingItsParentTakesTheChildren() {
        FormView order = fromCart("401,402");
        order.rowClick("itementry", 2);
        // Row 2 is child 206 of combination 203. The tip is given and all four rows stay.
        order.click("deleteentry");
        assertEquals(List.of("tip: 不能删除组合商品子件。"), order.getNotifications());
        assertEquals(4, order.getModel().getEntryRowCount("itementry"));
        order.rowClick("itementry", 1);
        // Deleting parent row 1 also removes its two children, leaving only the cart row for item
        // 202.
        order.click("deleteentry");
        assertEquals(1, order.getModel().getEntryRowCount("itementry"));
        assertEquals(1, v(order, "entrycount", -1));
        assertDecimal("264", v(order, "sumreceivableamount", -1));
        // Once the rows are gone the card entry selection is empty.
        assertEquals(0, ((CardEntry) order.getControl("itementry")).getSelectRows().length);

        // a parent and a row after its children go together with the children
        FormView both = fromCart("401,402,403");
        ((CardEntry) both.getControl("itementry")).selectRows(new int[] { 1, 4 }, 4);
        // Rows are 202, 203, 206, 202 and 201. Selecting 1 and 4 removes combination 203 with its
        // children and row 201 after them.
        both.click("deleteentry");
        assertEquals(1, both.getModel().getEntryRowCount("itementry"));
        assertEquals(202L, v(both, "itemid", 0));
    }
}
