/*
 * Drives the promotion, submit, duplicate-submit, warning and close flows of the mobile sale order
 * form against an in-memory DataStore loaded from DATA. open builds the page chain the app uses: a
 * home view, then the cart or order list page, then the order. It keeps home so that lastShownForm
 * can read the last form shown after the order closes. Each test triggers buttons, answers
 * confirmations with answer, and checks both the form model and the rows the store holds after a
 * save, submit or delete. Prices, discounts, rates and org data in the assertions come from the
 * fixture rows.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.orm.DataStore;

class SaleOrderSubmitTest {

    /**
     * Item 201 costs 12.5 with a lowest price of 10, and item 202 costs 10. Rule 701 takes 5 off 3
     * or more of item 201, and rule 702 gives 1 of item 201 for 2 or more of item 202. Sale org 12
     * belongs to company 11, whose accounting row names rate table 31, where the rate from
     * currency 21 to 22 is 0.5.
     */
    private static final String DATA = "{"
            + "'bos_org': [{'id': 11}, {'id': 12, 'company': 11}, {'id': 13, 'region': 14}], 'bd_region': [{'id': 14}], 'bos_user': [{'id': 1}],"
            + "'bd_currency': [{'id': 21, 'amtprecision': 2}, {'id': 22, 'amtprecision': 2}],"
            + "'bd_measureunits': [{'id': 41, 'name': '瓶'}],"
            + "'bd_taxrate': [{'id': 51, 'taxrate': 13}],"
            + "'bd_material': [{'id': 61, 'taxrate': 51}],"
            + "'bd_exratetable': [{'id': 31}],"
            + "'bd_accountingsys_base': [{'id': 32, 'baseacctorg': 11, 'exratetable': 31, 'basecurrrency': 22}],"
            + "'bd_exrate': [{'id': 33, 'exratetable': 31, 'orgcur': 21, 'cur': 22, 'effectdate': '2024-01-01', 'excval': 0.5}],"
            + "'ocdbd_channel': [{'id': 101, 'enable': '1', 'status': 'C', 'currency': 21, 'balancechannel': 101, 'orderchannel': 101,"
            + "  'saleorginfo': [{'saleorg': 12, 'saler': 1, 'department': 13}]}],"
            + "'ocdbd_channel_authorize': [{'id': 121, 'orderchannel': 101, 'saleorg': 12, 'enable': '1', 'supplyrelation': 'A'}],"
            + "'ocdbd_channeladdress': [{'id': 131, 'orderchannel': 101, 'status': 'C', 'isdefault': true}],"
            + "'ocdbd_iteminfo': [{'id': 201, 'name': '水', 'enable': '1', 'status': 'C', 'material': 61, 'orderunit': 41},"
            + "  {'id': 202, 'name': '汁', 'enable': '1', 'status': 'C', 'material': 61, 'orderunit': 41}],"
            + "'ocbase_itemprice': [{'item': 201, 'price': 12.5, 'lowestprice': 10}, {'item': 202, 'price': 10}],"
            + "'ocdma_cartentity': [{'id': 401, 'user': 1, 'item': 201, 'qty': 3}, {'id': 402, 'user': 1, 'item': 202, 'qty': 2},"
            + "  {'id': 403, 'user': 1, 'item': 202, 'qty': 1}],"
            + "'ocbase_orgparam': [{'id': 91, 'saleorg': 12, 'number': 'openpromotion', 'value': '1'}],"
            + "'ocbase_promotionrule': [{'id': 701, 'item': 201, 'minqty': 3, 'discountamount': 5},"
            + "  {'id': 702, 'item': 202, 'minqty': 2, 'presentitem': 201, 'presentqty': 1}]}";

    /**
     * Replaced on every open call, so it always refers to the home view of the order opened last.
     */
    private FormView home;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormView.reset();
        DataStore.loadJson(JSON.parseObject(DATA));
        RequestContext.get().setCurrUserId(1L);
    }

    private static void load(String json) {
        DataStore.loadJson(JSON.parseObject(json));
    }

    private FormView open(String parent, Map<String, Object> params) {
        home = FormView.open("ocdma_homeindex", null, new HashMap<>());
        // Only "ocdma_cart" opens the cart page. Any other parent name opens the order list page
        // through its "saleorder" button.
        home.click(parent.equals("ocdma_cart") ? "cart" : "saleorder");
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId("ocdma_saleorder_add");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParams(new HashMap<>(params));
        FormView parentView = home.getLastChild();
        parentView.showForm(p);
        // The order is the newest child of the page opened from home.
        return parentView.getLastChild();
    }

    /** A new order from the cart, opened from the cart page of the home page. */
    private FormView fromCart(String cartIds) {
        return open("ocdma_cart", Map.of("supplyrelationid", 121L, "cartids", cartIds));
    }

    private static Object v(FormView view, String key, int row) {
        Object value = view.getModel().getValue(key, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static DynamicObject stored(FormView order) {
        // Looks up the saved order by the id in the form model. It returns null when the order is
        // not stored, which several tests assert.
        return DataStore.get("ocbsoc_saleorder", (Long) order.getModel().getValue("id"));
    }

    private static int rows(FormView view, String entry) {
        return view.getModel().getEntryRowCount(entry);
    }

    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private String lastShownForm() {
        List<FormShowParameter> shown = home.getShownForms();
        // The last form id shown from home, used to see where control went after the order closed.
        // It fails if home has shown nothing.
        return shown.get(shown.size() - 1).getFormId();
    }

    @Test
    void promotionsSaveTheOrderAddPresentsSpreadDiscountsAndReRunAfterClearing() {
        FormView order = fromCart("401,402");
        // Running promotions saves the order first, so the store holds it afterwards.
        order.click("btnpromotion");
        assertEquals(List.of("tip: 订单已保存,促销执行成功。"), order.getNotifications());
        assertNotNull(stored(order));
        assertEquals(2, rows(order, "promotion_entry"));
        // Rule 702 adds the present of item 201 as row 2, with its quantity locked.
        assertEquals(3, rows(order, "itementry"));
        assertEquals(201L, v(order, "itemid", 2));
        assertEquals(Boolean.TRUE, v(order, "ispresent", 2));
        assertDecimal("1", v(order, "qty", 2));
        assertEquals(Boolean.FALSE, order.getEnable().get("qty#2"));
        // 3 * 12.5 less the discount of 5
        assertDecimal("5", v(order, "promotiondiscount", 0));
        assertDecimal("32.5", v(order, "taxamount", 0));
        // the receivable follows the actual price: 3 * 10.83
        assertDecimal("32.49", v(order, "itemamt", 0));
        assertEquals(Boolean.TRUE, v(order, "isjoinpromotion", 0));
        assertNotNull(order.getModel().getValue("promotionupatetime"));

        order.click("btnpromotion");
        assertEquals("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？", order.getConfirmMessage());
        order.answer(MessageBoxResult.Yes);
        // Confirming clears the earlier run and applies it again. The counts stay at 2 and 3, so
        // the present row is not added twice.
        assertEquals(2, rows(order, "promotion_entry"));
        assertEquals(3, rows(order, "itementry"));

        FormView none = fromCart("403");
        none.click("btnpromotion");
        // Cart 403 has only 1 of item 202, below rule 702's minimum of 2. The order is saved, but
        // no promotion time is set.
        assertEquals(List.of("tip: 订单已保存,未匹配到促销政策。"), none.getNotifications());
        assertNull(none.getModel().getValue("promotionupatetime"));
    }

    /** The person takes the offered present in the given quantity. */
    private static void choose(FormView gift, int qty) {
        // Takes the first present the gift form offers and returns it with the chosen quantity and
        // a zero amount, the shape the order form reads back.
        List<?> presents = (List<?>) gift.getFormShowParameter().getCustomParam("presentDynObjList");
        long presentId = ((DynamicObject) presents.get(0)).getLong("id");
        gift.returnDataToParent(JSONArray.parseArray("[{'promotionentryid': " + presentId + ", 'presentqty': " + qty + ", 'presentsumamount': 0}]"));
        gift.close();
    }

    @Test
    void presentsToChooseComeBackFromTheGiftFormAndTheSubmitVariantSubmits() {
        // selectpresent on rule 702 makes the run open the gift form instead of adding the present
        // itself.
        load("{'ocbase_promotionrule': [{'id': 702, 'item': 202, 'minqty': 2, 'presentitem': 201, 'presentqty': 1, 'selectpresent': true}]}");
        FormView order = fromCart("401,402");
        order.click("btnpromotion");
        FormView gift = order.getLastChild();
        assertEquals("ocdma_saleorder_gift", gift.getEntityId());
        choose(gift, 2);
        assertEquals(3, rows(order, "itementry"));
        assertEquals(Boolean.TRUE, v(order, "ispromotion", 2));
        assertDecimal("2", v(order, "qty", 2));
        // The chosen 2 is written both as the present row's quantity and as presentqty on row 1,
        // the item 202 row that earned it.
        assertDecimal("2", v(order, "presentqty", 1));
        assertDecimal("5", v(order, "promotiondiscount", 0));
        assertNotNull(order.getModel().getValue("promotionupatetime"));

        // With openautopromotion on, submit runs the promotions first, so the gift form opens
        // before the order is submitted.
        load("{'ocbase_orgparam': [{'id': 92, 'saleorg': 12, 'number': 'openautopromotion', 'value': '1'}]}");
        FormView submitted = fromCart("401,402");
        submitted.click("btnsubmit");
        choose(submitted.getLastChild(), 1);
        assertEquals("B", stored(submitted).getString("billstatus"));
        // The stored order holds the present row beside the two cart rows.
        assertEquals(3, stored(submitted).getDynamicObjectCollection("itementry").size());
    }

    @Test
    void undoingPromotionsNeedsARunAndRemovesTheirRows() {
        FormView order = fromCart("401,402");
        order.click("btn_closepromotion");
        // Without a run, undo gives only a tip.
        assertEquals(List.of("tip: 订单未执行任何促销， 无法撤消促销。"), order.getNotifications());

        order.click("btnpromotion");
        order.click("btn_closepromotion");
        assertEquals(0, rows(order, "promotion_entry"));
        assertEquals(2, rows(order, "itementry"));
        assertNull(order.getModel().getValue("promotionupatetime"));
        assertDecimal("0", v(order, "promotiondiscount", 0));
        // The discount is removed and the amount returns to 3 × 12.5 = 37.5, and the present row
        // is removed.
        assertDecimal("37.5", v(order, "taxamount", 0));
        assertEquals(Boolean.FALSE, v(order, "isjoinpromotion", 0));
    }

    @Test
    void changingAnOrderWithPromotionsAsksToUndoThemFirst() {
        FormView order = fromCart("401,402");
        order.click("btnpromotion");
        order.setValue("qty", 5, 0);
        assertEquals("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", order.getConfirmMessage());
        // The edit is held back while the confirmation is open, so the quantity still reads 3.
        assertDecimal("3", v(order, "qty", 0));
        order.answer(MessageBoxResult.No);
        assertDecimal("3", v(order, "qty", 0));
        assertEquals(2, rows(order, "promotion_entry"));

        order.setValue("qty", 5, 0);
        order.answer(MessageBoxResult.Yes);
        assertDecimal("5", v(order, "qty", 0));
        assertEquals(0, rows(order, "promotion_entry"));
        assertEquals(2, rows(order, "itementry"));
        // After Yes, the promotions and the present row are undone and the held-back 5 is applied:
        // 5 × 12.5 gives 62.5.
        assertDecimal("62.5", v(order, "taxamount", 0));
    }

    @Test
    void submitFromTheCartDeletesTheCartRowsAndGoesToTheOrderList() {
        FormView order = fromCart("401,402");
        order.click("btnsubmit");
        DynamicObject saved = stored(order);
        assertEquals("B", saved.getString("billstatus"));
        assertEquals(v(order, "billno", -1), saved.getString("billno"));
        // Only the submitted cart rows are deleted. Cart 403 stays, and the badge shows that one
        // remaining row.
        assertEquals(List.of(403L), DataStore.all("ocdma_cartentity").stream().map(DynamicObject::getPkValue).toList());
        assertEquals("1", home.getControl("cart").getBadgeInfo());
        assertEquals("EDIT", order.getPageCache().get("operationStatus"));
        assertTrue(order.isClosed());
        assertEquals("ocdma_saleorder_list", lastShownForm());
        // The submitted order's uuid and billno are also written to the unique and mutex entities.
        assertEquals(saved.getString("uuid"), DataStore.all("ocbsoc_saleorderunique").get(0).getString("uuid"));
        assertEquals(saved.getString("billno"), DataStore.all("ocbase_datamutex").get(0).getString("billno"));

        // a re-order of an order submitted today asks first, then submits under a new uuid
        FormView again = open("ocdma_saleorder_list", Map.of("orderId", saved.getPkValue()));
        again.click("btnsubmit");
        assertEquals("有重复的订单，是否要再次提交？", again.getConfirmMessage());
        again.answer(MessageBoxResult.Yes);
        assertEquals("B", stored(again).getString("billstatus"));
        // The re-submitted order gets a uuid different from the first one.
        assertTrue(!saved.getString("uuid").equals(stored(again).getString("uuid")));

        // With presubmit enabled for the sale order, btnpresubmit stores the order with status P
        // instead of B.
        load("{'ocbase_sysparam': [{'number': 'enablepresubmit_ocbsoc_saleorder', 'value': '1'}]}");
        FormView pre = fromCart("403");
        pre.click("btnpresubmit");
        assertEquals("P", stored(pre).getString("billstatus"));
    }

    @Test
    void submitChecksTheOrderAndRefusesASecondTryWithinFiveSeconds() {
        String[][] cases = {
                { "receiveaddressid", null, "请填写收货地址。" },
                { "qty", "0", "第1行商品数量不能为0。" },
                { "taxprice", "0", "第1行商品单价不能为0， 请联系价格管理员维护正确的价格。" } };
        for (String[] c : cases) {
            FormView order = fromCart("401");
            // Only the receiving address is a header field, so it uses row -1, and the other cases
            // change row 0.
            order.setValue(c[0], c[1], c[0].startsWith("receive") ? -1 : 0);
            assertEquals(c[2], assertThrows(KDBizException.class, () -> order.click("btnsubmit")).getMessage());
            order.click("btnsubmit");
            // A failed submit still starts the resubmit guard, so an immediate second click is
            // refused with a wait of 1 to 5 seconds.
            assertTrue(order.getNotifications().get(order.getNotifications().size() - 1).matches("error: 订单正在提交中，请[1-5]秒后再提交"));
        }
        FormView disabled = fromCart("401");
        // The channel is disabled in the store after the form was opened, so the check happens at
        // submit time.
        DataStore.get("ocdbd_channel", 101L).set("enable", "0");
        assertEquals("订货渠道或销售渠道已禁用，请重新选择。", assertThrows(KDBizException.class, () -> disabled.click("btnsubmit")).getMessage());
    }

    @Test
    void warningsOnSubmitDeleteTheNewOrderUntilTheyAreAccepted() {
        load("{'ocbase_promotionrule': [{'id': 701, 'item': 201, 'minqty': 3, 'discountamount': 9}]}");
        FormView order = fromCart("401");
        order.click("btnpromotion");
        long id = (Long) order.getModel().getValue("id");
        order.click("btnsubmit");
        // (37.5 - 9) / 3 = 9.5 is below the lowest price 10
        assertTrue(order.getConfirmMessage().endsWith(" - 第1行商品水的成交价低于最低售价10。"), order.getConfirmMessage());
        // While the warning is open, the saved order is deleted from the store and the model id is
        // set to 0.
        assertNull(DataStore.get("ocbsoc_saleorder", id));
        assertEquals(0L, order.getModel().getValue("id"));
        order.answer(MessageBoxResult.OK);
        // Accepting the warning stores the order again under the same id, submitted, and goes to
        // the order list.
        assertEquals("B", DataStore.get("ocbsoc_saleorder", id).getString("billstatus"));
        assertEquals("ocdma_saleorder_list", lastShownForm());
    }

    @Test
    void closingASavedOrderFromTheCartAsksToDeleteIt() {
        FormView unsaved = fromCart("401");
        unsaved.invokeOperation("close");
        // An order that was never saved closes without asking.
        assertTrue(unsaved.isClosed());

        FormView kept = fromCart("401");
        // Running promotions saves the order, which is what makes close ask.
        kept.click("btnpromotion");
        kept.invokeOperation("close");
        assertEquals("订单已保存，是否删除订单并退出？", kept.getConfirmMessage());
        kept.answer(MessageBoxResult.No);
        assertNotNull(stored(kept));
        // Answering No keeps the stored order and shows the order list.
        assertEquals("ocdma_saleorder_list", lastShownForm());

        FormView deleted = fromCart("401");
        deleted.click("btnpromotion");
        deleted.invokeOperation("close");
        deleted.answer(MessageBoxResult.Yes);
        // Answering Yes deletes the stored order and closes the form.
        assertNull(stored(deleted));
        assertTrue(deleted.isClosed());
    }

    @Test
    void aRowWithoutPromotionKeepsItsPriceDiscount() {
        FormView order = fromCart("401,403");
        order.setValue("pricediscount", 1, 1);
        order.click("btnpromotion");
        // Row 0 joins rule 701, so its price discount is replaced by 0. Row 1 has 1 of item 202,
        // below rule 702's minimum, so it keeps the 1 typed in.
        assertDecimal("0", v(order, "pricediscount", 0));
        assertDecimal("1", v(order, "pricediscount", 1));
    }

    @Test
    void aDeletedChannelIsReportedOnSubmit() {
        FormView order = fromCart("401");
        // The channel is removed after the form was opened, and submit reports it as no longer
        // existing.
        DataStore.remove("ocdbd_channel", 101L);
        assertEquals("订货渠道或销售渠道已不存在，请重新选择。", assertThrows(KDBizException.class, () -> order.click("btnsubmit")).getMessage());
    }

    @Test
    void theRateTableIsTheSettleOrgsEvenWhenTheSaleOrgIsNotACompany() {
        FormView order = fromCart("401");
        order.click("btnsubmit");
        // Sale org 12 has no accounting row of its own. The rate table 31 comes from the row whose
        // base org is its company 11, and 0.5 is the rate from currency 21 to 22.
        assertEquals(31L, stored(order).getLong("exchangeratetable_id"));
        assertDecimal("0.5", stored(order).get("exchangerate"));
        assertEquals(1L, stored(order).getLong("salerid_id"));
        // Salesperson 1 and department 13 come from the channel's saleorginfo row for sale org 12.
        // Region 14 is the region of department 13.
        assertEquals(13L, stored(order).getLong("departmentid_id"));
        assertEquals(14L, stored(order).getLong("regionid_id"));
    }
}
