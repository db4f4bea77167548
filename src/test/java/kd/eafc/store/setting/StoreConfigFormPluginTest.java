/*
 * Opens the store configuration wizard and checks the store page embedded in it. The tests cover
 * the number proposed for a new store, how new area rows number themselves and split the store's
 * shelf count, the row limit set by the serial digit width, which area rows may be deleted, and
 * what switching area config on does. The wizard view is kept in a field so a test can read the
 * wizard page cache, where deleted saved areas are recorded.
 */
package kd.eafc.store.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;

/** The store page (StoreConfigFormPlugin) inside the store wizard. */
public class StoreConfigFormPluginTest {

    private View wizard;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 100L);
    }

    private View newStorePage() {
        // Opened with no status or params, the wizard starts a new store; the store page is its
        // child view.
        wizard = Driver.open("eafc_store_config_process");
        return wizard.child("eafc_sc_store");
    }

    @Test
    public void aNewStoreGetsTheSmallestFreeTwoDigitNumber() {
        Driver.seed("eafc_store_config_base", "number", "01", "enable", "1");
        Driver.seed("eafc_store_config_base", "number", "02", "enable", "0");
        // Numbers in use count whatever their enable value, so "01", "02" and "04" are all taken
        // and the smallest free two-digit number is "03".
        Driver.seed("eafc_store_config_base", "number", "04", "enable", "2");
        assertEquals("03", newStorePage().get("number"));
    }

    @Test
    public void newAreaRowsTakeTheNextNumberAndTheShelvesTheOthersLeave() {
        View page = newStorePage();
        // The store's shelf count is the pool that area rows draw from.
        page.set("eafc_shelf_num", 10);
        page.operate("newentry");
        assertEquals("01", page.get("eafc_area_no", 0));
        assertEquals(10, page.get("eafc_area_shelf_num", 0));
        // After the first area keeps 4 of the 10 shelves, the next row gets the remaining 10 - 4 =
        // 6 and the number "02".
        page.set("eafc_area_shelf_num", 0, 4);
        page.operate("newentry");
        assertEquals("02", page.get("eafc_area_no", 1));
        assertEquals(6, page.get("eafc_area_shelf_num", 1));
    }

    @Test
    public void rowsPastTheDigitWidthAreRefused() {
        View page = newStorePage();
        page.set("eafc_shelf_num", 10);
        // A one-digit serial width allows only numbers 1 to 9, so at most nine area rows.
        page.set("eafc_shelf_serial_bit", "1");
        for (int i = 0; i < 10; i++) {
            page.operate("newentry");
        }
        // The tenth newentry is refused with a tip and no row is added; the numbers are single
        // digits, so row 8 is "9".
        assertEquals(9, page.rowCount("eafc_entryentity"));
        assertEquals("9", page.get("eafc_area_no", 8));
        assertEquals(Collections.singletonList("行数超过位制设置的最大流水号，不允许新增"), page.tips());
    }

    @Test
    public void anAreaInUseStaysAndADeletedSavedAreaIsRememberedForTheWizard() {
        // Saved store "01" has an area in use (status "1") and an unused one (status "0"), each
        // with two shelves.
        DynamicObject store = StoreSettingListPluginTest.seedStore("01", "1", "0");
        wizard = Driver.open("eafc_store_config_process", OperationStatus.EDIT, null,
                Collections.singletonMap("storeId", store.getPkValue()));
        View page = wizard.child("eafc_sc_store");
        // Adds an unsaved third row, making three.
        page.operate("newentry");
        page.focusEntryRow("eafc_entryentity", 0).operate("deleteentry");
        assertEquals(Collections.singletonList("不允许删除在用状态的区域"), page.tips());
        assertEquals(3, page.rowCount("eafc_entryentity"));
        // The unsaved row has no pk, so deleting it leaves the cache key unset.
        page.focusEntryRow("eafc_entryentity", 2).operate("deleteentry");
        assertNull(wizard.cache().get("deletedAreaPks"));
        // Deleting the saved unused area removes it from the page and records its pk in the wizard
        // cache for use on save.
        page.focusEntryRow("eafc_entryentity", 1).operate("deleteentry");
        assertEquals(1, page.rowCount("eafc_entryentity"));
        Object areaPk = store.getDynamicObjectCollection("eafc_entryentity").get(1).getPkValue();
        // The cache holds the pks as a bracketed list, here a single entry.
        assertEquals("[" + areaPk + "]", wizard.cache().get("deletedAreaPks"));
    }

    @Test
    public void switchingAreaConfigOnSeedsTheFirstRowShelfCount() {
        View page = newStorePage();
        page.operate("newentry");
        // No store shelf count has been set yet, so the first row starts at 0.
        assertEquals(0, page.get("eafc_area_shelf_num", 0));
        page.set("eafc_shelf_num", 7);
        // Switching area config on copies the store's 7 shelves into the first row without raising
        // a tip.
        page.set("eafc_area_config", true);
        assertEquals(7, page.get("eafc_area_shelf_num", 0));
        assertTrue(page.tips().isEmpty());
    }
}
