/*
 * Exercises the mobile home pages through FormView, with data loaded into DataStore. setUp seeds
 * two users, a login record and three cart rows, two of them user 1's, then acts as user 1. Each
 * test opens a home page and checks badges, confirmations, selected tabs and shown forms.
 */
package kd.occ.ocdma.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.orm.DataStore;

class HomePagesTest {

    @BeforeEach
    void setUp() {
        // Both the data and the views are cleared before each test, so nothing carries over
        // between tests.
        DataStore.clear();
        FormView.reset();
        DataStore.loadJson(JSON.parseObject("{"
                + "'bos_user': [{'id': 1, 'name': 'u1'}, {'id': 2, 'name': 'u2'}],"
                + "'ocbase_logininfo': [{'user': 1, 'channel': 0}],"
                + "'ocdma_cartentity': [{'user': 1}, {'user': 1}, {'user': 2}]}"));
        RequestContext.get().setCurrUserId(1L);
    }

    private void mall(boolean on) {
        // Writes the enablemall system parameter as "1" or "0" for the mall home page to read.
        DataStore.loadJson(JSON.parseObject("{'ocbase_sysparam': [{'number': 'enablemall', 'value': '" + (on ? "1" : "0") + "'}]}"));
    }

    @Test
    void allAppsReturnsTheClickedKeyToTheParent() {
        FormView home = FormView.open("ocdma_homeindex", null, Map.of());
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId("ocdma_allapp");
        // The close callback targets the home page's first plugin under action "allapp", so the
        // apps form's return data is delivered back to home.
        p.setCloseCallBack(new CloseCallBack(home.getPlugins().get(0), "allapp"));
        home.showForm(p);
        FormView apps = home.getLastChild();
        apps.click("transserivce");
        assertTrue(apps.isClosed());
        assertEquals("transserivce", apps.getReturnData());
    }

    @Test
    void mallHomeWithMallOffAsksAndLogsOut() {
        mall(false);
        FormView home = FormView.open("ocdma_mallhomeindex", null, Map.of());
        // With the mall off, a confirmation appears and the cart badge is not set before it is
        // answered.
        assertEquals("灰度发布中，未开通服务，不能使用！", home.getConfirmMessage());
        assertNull(home.getControl("cart").getBadgeInfo());
        // Answering OK logs out: the page closes, the current user becomes 0 and the login record
        // is removed.
        home.answer(MessageBoxResult.OK);
        assertTrue(home.isClosed());
        assertEquals(0L, RequestContext.get().getCurrUserId());
        assertTrue(DataStore.all("ocbase_logininfo").isEmpty());
    }

    @Test
    void homeShowsTheCartBadgeOfTheUser() {
        mall(true);
        FormView mallHome = FormView.open("ocdma_mallhomeindex", null, Map.of());
        assertNull(mallHome.getConfirmMessage());
        // Badge "2" counts user 1's two cart rows; user 2's row is excluded. The plain home page
        // shows the same count.
        assertEquals("2", mallHome.getControl("cart").getBadgeInfo());
        mall(false);
        FormView home = FormView.open("ocdma_homeindex", null, Map.of());
        assertEquals("2", home.getControl("cart").getBadgeInfo());
    }

    @Test
    void landingTabFollowsFromPage() {
        // fromPage ocdma_saleorder_add selects the saleorder tab and shows the order list first.
        // Without it, the home tab and ocdma_home are used.
        FormView fromOrder = FormView.open("ocdma_homeindex", null, Map.of("fromPage", "ocdma_saleorder_add"));
        assertEquals("saleorder", fromOrder.getModel().getValue("selectedindex"));
        assertEquals("ocdma_saleorder_list", fromOrder.getShownForms().get(0).getFormId());
        FormView plain = FormView.open("ocdma_homeindex", null, Map.of());
        assertEquals("home", plain.getModel().getValue("selectedindex"));
        assertEquals("ocdma_home", plain.getShownForms().get(0).getFormId());
    }

    @Test
    void switchingTabsSwapsTheButtons() {
        FormView home = FormView.open("ocdma_homeindex", null, Map.of());
        // Clicking a tab swaps each button pair: mine is hidden and mine_s shown, while home_s is
        // hidden and home shown again.
        home.click("mine");
        assertEquals("mine", home.getModel().getValue("selectedindex"));
        assertEquals(Boolean.FALSE, home.isVisible("mine"));
        assertEquals(Boolean.FALSE, home.isVisible("home_s"));
        assertEquals(Boolean.TRUE, home.isVisible("mine_s"));
        assertEquals(Boolean.TRUE, home.isVisible("home"));
        home.getVisible().clear();
        // Invoking the mine operation directly changes no visibility but still shows a form.
        home.invokeOperation("mine");
        assertTrue(home.getVisible().isEmpty());
        assertFalse(home.getShownForms().isEmpty());
    }
}
