/*
 * Opens the shelf on/off workspace and picks the PZ row of the default category scheme in its
 * tree. It then checks the box lists embedded as tabs, and the scan form that those tabs open.
 * Tabs are found among the workspace's opened views by their FILTER_UNIQUE_ID_CACHE parameter.
 * Rows are compared as sets of box keys, which pks looks up from the number-to-key map filled in
 * seed.
 */
package kd.eafc.store.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** The box list inside the shelf on/off tabs, and the scan form it opens (ScanOnShelfFormPlugin). */
public class BoxTabsTest {
    /**
     * Maps box number to primary key; seed fills it, and pks reads from it.
     */
    private final Map<String, Object> boxes = new HashMap<>();
    private Driver.View workspace;

    /**
     * A default scheme where PZ and FP are boxed alone (PZ in file mode), HD and DY not; boxes: P1 shelved,
     * P2 new, F1 new, H1 taken off, D1 shelved (billstatus "B", as the scan list opens with).
     */
    @Before
    public void seed() {
        Driver.reset();
        Driver.login(1L, 100L);
        // The scheme is marked default so the workspace tree is built from its entry rows.
        DynamicObject scheme = Driver.seed("eafc_category_scheme", "number", "S", "eafc_is_default", true);
        Map<String, Object> bus = new HashMap<>();
        for (String number : new String[] {"PZ", "FP", "HD", "DY"}) {
            bus.put(number, Driver.seed("eafc_business_type", "number", number, "name", number).getPkValue());
            DynamicObject row = scheme.getDynamicObjectCollection("eafc_entryentity").addNew();
            row.set("eafc_category", bus.get(number));
            row.set("eafc_category_type", "eafc_business_type");
            row.set("eafc_category_code", number);
            // Only PZ and FP are boxed alone. The PZ tabs show PZ boxes plus boxes of HD and DY,
            // which are not boxed alone, and never F1.
            row.set("eafc_is_alone_box", "PZ".equals(number) || "FP".equals(number));
            // Every row gets paper manage mode "2".
            row.set("eafc_paper_manage_mode", "2");
        }
        Store.save(scheme);
        // Each seed row gives box number, business type number and box status.
        String[][] seeds = {{"P1", "PZ", "1"}, {"P2", "PZ", "0"}, {"F1", "FP", "0"}, {"H1", "HD", "2"}, {"D1", "DY", "1"}};
        for (String[] s : seeds) {
            // D1 alone has billstatus "B"; the scan list first shows only D1, yet its search later
            // finds H1 and F1, which have "A".
            boxes.put(s[0], Driver.seed("eafc_voucher_soft_box", "eafc_box_num", s[0], "eafc_box_name", "Box " + s[0],
                    "eafc_business", bus.get(s[1]), "eafc_box_status", s[2], "billstatus", "D1".equals(s[0]) ? "B" : "A")
                    .getPkValue());
        }
        workspace = Driver.open("eafc_shelf_on_off");
        Object pzRow = Driver.load("eafc_category_scheme", scheme.getPkValue())
                .getDynamicObjectCollection("eafc_entryentity").get(0).getPkValue();
        // The tree node id is the key of the scheme's first entry row, which is PZ, as a string.
        workspace.clickTreeNode("eafc_treeviewap", String.valueOf(pzRow));
    }

    /**
     * Scans the views opened from the workspace for the tab whose filter id matches; none matching
     * fails the test with the tab name.
     */
    private Driver.View tab(String name) {
        for (Driver.View v : workspace.opened()) {
            if (name.equals(v.view().getFormShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE"))) {
                return v;
            }
        }
        throw new AssertionError("no list for " + name);
    }

    /**
     * Turns box numbers into keys in the same order; an unknown number maps to null.
     */
    private Object[] pks(String... numbers) {
        return Arrays.stream(numbers).map(boxes::get).toArray();
    }

    /**
     * Looks the key up in the list control's shown columns and treats any non-zero getVisible as
     * visible; a column that is missing fails the test.
     */
    private static boolean columnVisible(Driver.View list, String key) {
        for (IListColumn column : ((BillList) list.control("billlistap")).getShowListColumns()) {
            if (key.equals(column.getListFieldKey())) {
                return column.getVisible() != 0;
            }
        }
        throw new AssertionError("no column " + key);
    }

    /** The voucher tabs list vouchers with the types not boxed alone, by status, with the tab's buttons and columns. */
    @Test
    public void voucherTabsShowBoxesAndButtonsByTab() {
        // PZ_TAB2 holds P2 (status "0") and H1 (status "2"), the boxes not on a shelf.
        Driver.View toShelve = tab("PZ_TAB2");
        assertEquals(new HashSet<>(Arrays.asList(pks("P2", "H1"))), new HashSet<>(toShelve.rows()));
        assertTrue(toShelve.visible("eafc_onshelf") && toShelve.visible("eafc_scan_on"));
        assertFalse(toShelve.visible("eafc_offshelf") || toShelve.visible("eafc_scan_off"));
        // The to-shelve tab hides the location and book columns but shows the bill count.
        assertFalse(columnVisible(toShelve, "eafc_shelf_location_obj.name"));
        assertFalse(columnVisible(toShelve, "eafc_book"));
        assertTrue(columnVisible(toShelve, "eafc_billcount"));

        // PZ_TAB3 holds the status "1" boxes, P1 and D1.
        Driver.View shelved = tab("PZ_TAB3");
        assertEquals(new HashSet<>(Arrays.asList(pks("P1", "D1"))), new HashSet<>(shelved.rows()));
        assertTrue(shelved.visible("eafc_offshelf") && shelved.visible("eafc_scan_off"));
        assertFalse(shelved.visible("eafc_onshelf") || shelved.visible("eafc_addbox") || shelved.visible("tbldel"));
        assertTrue(columnVisible(shelved, "eafc_shelf_location_obj.name"));
    }

    /** Scan on/off opens the scan form with its source; the embedded list drops its caption; search narrows it. */
    @Test
    public void scanOpensScanFormWhoseSearchNarrowsTheList() {
        tab("PZ_TAB2").click("eafc_scan_on");
        // The scan form opens as a child of the tab, and its source parameter names the button
        // that opened it.
        Driver.View scan = tab("PZ_TAB2").child("eafc_scan_onshelfs");
        assertEquals("eafc_scan_on", scan.view().getFormShowParameter().getCustomParam("source"));
        Driver.View boxList = scan.child("eafc_archive_box_manage");
        // The embedded list takes its title from the scan source and has its caption emptied.
        assertEquals("扫码上架", boxList.view().getFormTitle().getLocaleValue());
        assertEquals("", boxList.view().getFormShowParameter().getCaption());
        assertFalse(boxList.visible("eafc_addbox") || boxList.visible("eafc_offshelf") || boxList.visible("tblclose"));
        assertEquals(Arrays.asList(pks("D1")), boxList.rows());

        // Search matches on box number (H1) and on box name ("Box F1"); the child list is looked
        // up again after each search.
        scan.search("eafc_searchap", "H1");
        assertEquals(Arrays.asList(pks("H1")), scan.child("eafc_archive_box_manage").rows());
        scan.search("eafc_searchap", "Box F1");
        assertEquals(Arrays.asList(pks("F1")), scan.child("eafc_archive_box_manage").rows());

        // The off tab's scan opens the same form, titled for taking boxes off, with on shelf
        // hidden.
        tab("PZ_TAB3").click("eafc_scan_off");
        Driver.View off = tab("PZ_TAB3").child("eafc_scan_onshelfs").child("eafc_archive_box_manage");
        assertEquals("扫码下架", off.view().getFormTitle().getLocaleValue());
        assertEquals("", off.view().getFormShowParameter().getCaption());
        assertFalse(off.visible("eafc_onshelf"));
    }
}
