/*
 * Exercises the "mine" page opened from the home page's mine tab. The fixture contains user 1's
 * channels, supply authorizations and orders. Tests check the prefilled user, channel and
 * supplier, the order badges, how channel and supplier picks are written to the login record, tips
 * for cleared values, the order shortcut and logout. The login helper reads back what was stored
 * as "channel/supplier".
 */
package kd.occ.ocdma.formplugin.mine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;

class MinePluginTest {

    private FormView home;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormView.reset();
        // Channels 11–13 are enabled and linked to user 1. Channel 14 is linked but disabled, and
        // 15 is not linked. Channel 11 has authorizations 21 and 22, with 22 the default. Channel
        // 12 has 23 enabled and 24 disabled though default. Channel 13 has none. Orders: channel
        // 11 has one B and two C; channel 12 has one D.
        DataStore.loadJson(JSON.parseObject("{"
                + "'bos_user': [{'id': 1, 'name': 'u1', 'phone': '138', 'picturefield': 'u1.png'}],"
                + "'ocdbd_channel': [{'id': 11, 'enable': '1'}, {'id': 12, 'enable': '1'}, {'id': 13, 'enable': '1'},"
                + "  {'id': 14, 'enable': '0'}, {'id': 15, 'enable': '1'}],"
                + "'ocdbd_bizpartneruser': [{'user': 1, 'orderchannelid': 11, 'status': 'C', 'enable': '1'},"
                + "  {'user': 1, 'orderchannelid': 12, 'status': 'C', 'enable': '1'},"
                + "  {'user': 1, 'orderchannelid': 13, 'status': 'C', 'enable': '1'},"
                + "  {'user': 1, 'orderchannelid': 14, 'status': 'C', 'enable': '1'}],"
                + "'ocdbd_channel_authorize': [{'id': 21, 'orderchannel': 11, 'enable': '1'},"
                + "  {'id': 22, 'orderchannel': 11, 'enable': '1', 'isdefault': true},"
                + "  {'id': 23, 'orderchannel': 12, 'enable': '1'}, {'id': 24, 'orderchannel': 12, 'enable': '0', 'isdefault': true}],"
                + "'ocbsoc_saleorder': [{'orderchannelid': 11, 'billstatus': 'B'}, {'orderchannelid': 11, 'billstatus': 'C'},"
                + "  {'orderchannelid': 11, 'billstatus': 'C'}, {'orderchannelid': 12, 'billstatus': 'D'}]}"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * The home view is kept in a field so tests can inspect the parent after acting on the child.
     */
    private FormView mine() {
        home = FormView.open("ocdma_homeindex", null, Map.of());
        home.click("mine");
        return home.getLastChild();
    }

    /**
     * An empty reference reads as 0.
     */
    private static long pk(Object value) {
        return value == null ? 0L : DynamicObject.toLong(((DynamicObject) value).getPkValue());
    }

    private static List<Long> pks(List<DynamicObject> objs) {
        return objs.stream().map(o -> DynamicObject.toLong(o.getPkValue())).collect(Collectors.toList());
    }

    /**
     * Reads the first login record as "channel/supplier", for example "12/23".
     */
    private static String login() {
        DynamicObject info = DataStore.all("ocbase_logininfo").get(0);
        return info.getLong("channel_id") + "/" + info.getLong("supplier_id");
    }

    @Test
    void openShowsUserChannelDefaultSupplierAndOrderCounts() {
        FormView mine = mine();
        assertEquals("ocdma_mine", mine.getEntityId());
        assertEquals("u1", mine.getModel().getValue("username"));
        assertEquals("138", mine.getModel().getValue("phone"));
        assertEquals("u1.png", mine.getModel().getValue("avatar"));
        // Without login info, channel 11 is chosen and its default authorization 22 becomes the
        // supplier.
        assertEquals(11L, pk(mine.getModel().getValue("channelid")));
        assertEquals(22L, pk(mine.getModel().getValue("supplierid")));
        // Counts are for channel 11 only: one B, two C, and zero D, since the D order belongs to
        // channel 12.
        assertEquals("1", mine.getControl("b").getBadgeInfo());
        assertEquals("2", mine.getControl("c").getBadgeInfo());
        assertEquals("0", mine.getControl("d").getBadgeInfo());

        // A login record naming supplier 21 overrides the default 22.
        DataStore.loadJson(JSON.parseObject("{'ocbase_logininfo': [{'user': 1, 'channel': 11, 'supplier': 21}]}"));
        assertEquals(21L, pk(mine().getModel().getValue("supplierid")));
    }

    @Test
    void changingTheChannelRepicksTheSupplierAndStoresTheLogin() {
        FormView mine = mine();
        // 14 is missing because it is disabled, and 15 because it is not linked to the user.
        assertEquals(List.of(11L, 12L, 13L), pks(mine.f7("channelid", -1)));
        // Channel 12's default 24 is disabled, so 23 is picked and stored as "12/23".
        mine.pick(12);
        assertEquals(23L, pk(mine.getModel().getValue("supplierid")));
        assertEquals("12/23", login());
        mine.f7("channelid", -1);
        mine.pick(13);
        // Channel 13 has no authorization, so the supplier is cleared and 0 is stored.
        assertNull(mine.getModel().getValue("supplierid"));
        assertEquals("13/0", login());
    }

    @Test
    void changingTheSupplierStoresTheLogin() {
        FormView mine = mine();
        // Only channel 11's authorizations are offered.
        assertEquals(List.of(21L, 22L), pks(mine.f7("supplierid", -1)));
        mine.pick(21);
        assertEquals("11/21", login());
    }

    @Test
    void clearedChannelOrSupplierOnlyTips() {
        FormView mine = mine();
        // Clearing the supplier, clearing the channel, opening the supplier F7 and setting a
        // supplier each add one tip, in that order. No login record is written.
        mine.setValue("supplierid", null, -1);
        mine.setValue("channelid", null, -1);
        assertNull(mine.f7("supplierid", -1));
        mine.setValue("supplierid", 21, -1);
        assertEquals(List.of("tip: 请选择供货方。", "tip: 请选择当前渠道。", "tip: 请先选择当前渠道。", "tip: 请先选择当前渠道。"),
                mine.getNotifications());
        assertTrue(DataStore.all("ocbase_logininfo").isEmpty());
    }

    @Test
    void orderShortcutShowsTheListInTheParentAndSelectsItsTab() {
        FormView mine = mine();
        // The order list opens in the parent under target key "show" with opkey "c", and the
        // parent switches to the saleorder tab.
        mine.click("c");
        FormShowParameter list = home.getShownForms().get(home.getShownForms().size() - 1);
        assertEquals("ocdma_saleorder_list", list.getFormId());
        assertEquals("show", list.getOpenStyle().getTargetKey());
        assertEquals("c", list.getCustomParam("opkey"));
        assertEquals("saleorder", home.getModel().getValue("selectedindex"));
        assertEquals(Boolean.FALSE, home.isVisible("saleorder"));
        assertEquals(Boolean.FALSE, home.isVisible("mine_s"));
        assertEquals(Boolean.TRUE, home.isVisible("saleorder_s"));
        assertEquals(Boolean.TRUE, home.isVisible("mine"));
    }

    @Test
    void logoutClearsTheLoginAndClosesTheHomePage() {
        // Logout closes the home page, removes the login record and resets the current user to 0.
        DataStore.loadJson(JSON.parseObject("{'ocbase_logininfo': [{'user': 1, 'channel': 11, 'supplier': 21}]}"));
        mine().click("logout");
        assertTrue(home.isClosed());
        assertTrue(DataStore.all("ocbase_logininfo").isEmpty());
        assertEquals(0L, RequestContext.get().getCurrUserId());
    }
}
