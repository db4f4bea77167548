/*
 * Drives the archive box list through Driver and checks what its shelving, unbind, delete and
 * hyperlink actions do to boxes, floors, shelves and the records a box holds. Each test starts
 * from the state built in seed: one shelf, one full floor, box B01 shelved on that floor and
 * holding a volume, a base bill and an invoice, and box B02 not shelved. Tests select rows, click
 * buttons and answer confirmations on the list view. They then reload records and compare
 * statuses, location references, and the used, idle and row counts kept on the floor and the
 * shelf. The fields keep the seeded records and keys so every test can reach them.
 */
package kd.eafc.store.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** Box list (ArchiveBoxManageListPlugin): on/off shelf, unbind, delete and links. */
public class BoxListTest {
    /**
     * Entity keys passed again and again to Driver.load, Driver.seed and assertSlot.
     */
    private static final String BOX = "eafc_voucher_soft_box";
    private static final String FLOOR = "eafc_floor_config_base";
    private static final String SHELF = "eafc_shelf_config";

    private DynamicObject shelf;
    private DynamicObject floor;
    private DynamicObject shelved;
    private DynamicObject loose;
    private Driver.View list;
    /**
     * b1, b2 and fl are the primary keys of shelved, loose and floor; selectRows, load and the
     * custom-parameter checks compare against these key values.
     */
    private Object b1;
    private Object b2;
    private Object fl;

    /** Store, area, shelf, full floor; box B01 shelved there holding a volume, a bill, an invoice; B02 new. */
    @Before
    public void seed() {
        // Reset and login come before any seeding so every test builds the same records from the
        // same starting point.
        Driver.reset();
        Driver.login(1L, 100L);
        DynamicObject store = Driver.seed("eafc_store_config_base", "number", "01", "name", "Main");
        store.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_area_no", "01");
        Store.save(store);
        // The area row's key is read from a reloaded copy of the store after the save, not from
        // the row added in memory, and the shelf is then tied to that area.
        Object areaId = Driver.load("eafc_store_config_base", store.getPkValue())
                .getDynamicObjectCollection("eafc_entryentity").get(0).getPkValue();
        // The shelf starts with 10 slots, 2 used and 8 idle; off shelf and unbind must leave it at
        // 1 used and 9 idle.
        shelf = Driver.seed(SHELF, "billno", "01-01-01", "eafc_area_fid", areaId,
                "eafc_box_total", 10, "eafc_box_used", 2, "eafc_box_idle", 8);
        // The floor is full (2 used, 0 idle) with enable "0"; the on-shelf test first gives it one
        // idle slot and enable "1" so it can take B02.
        floor = Driver.seed(FLOOR, "number", "01-01-01-01", "eafc_shelf_fid", shelf.getPkValue(),
                "eafc_box_total", 2, "eafc_box_used", 2, "eafc_box_idle", 0, "enable", "0");
        fl = floor.getPkValue();
        Object pz = Driver.seed("eafc_business_type", "number", "PZ", "name", "Voucher").getPkValue();
        // B01 has status "1" and a floor location, the state off shelf accepts; B02 has status "0"
        // and no location, the state on shelf accepts.
        shelved = Driver.seed(BOX, "eafc_box_num", "B01", "eafc_box_status", "1", "eafc_business", pz,
                "eafc_shelf_location_obj", fl);
        loose = Driver.seed(BOX, "eafc_box_num", "B02", "eafc_box_status", "0", "eafc_business", pz);
        b1 = shelved.getPkValue();
        b2 = loose.getPkValue();
        // The box row goes into both the floor and the shelf entries; assertSlot counts these
        // rows, expecting 1 before off shelf or unbind and 0 after.
        floor.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_fid", b1);
        shelf.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_fid", b1);
        Store.save(floor, shelf);
        // Each of the three held entity types gets one record that points at B01 and at the floor,
        // so held can find it by box and off shelf can clear its location.
        for (String entity : new String[] {"eafc_volume", "eafc_base_bill", "eafc_invoice"}) {
            Driver.seed(entity, "eafc_box", b1, "eafc_shelf_location_obj", fl);
        }
        // The list is opened only after every record exists, so its rows include both boxes.
        list = Driver.openList("eafc_archive_box_manage", null, null);
    }

    /**
     * Arguments alternate key and value; the field changes are saved at once, so a later
     * Driver.load or list refresh sees them.
     */
    private static void update(DynamicObject record, Object... keyValuePairs) {
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            record.set((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }
        Store.save(record);
    }

    /**
     * Returns the first record of the entity whose eafc_box equals boxId, or null when there is
     * none; unbind tests use the null to show that the link to the box is gone.
     */
    private static DynamicObject held(String entity, Object boxId) {
        DynamicObject[] found = Driver.query(entity, new kd.bos.orm.query.QFilter("eafc_box", "=", boxId));
        return found.length == 0 ? null : found[0];
    }

    /**
     * Used, idle and entry row count are compared as one list, so a failure shows all three
     * numbers, labelled with the entity name. For example, the floor after off shelf must read [1,
     * 1, 0].
     */
    private void assertSlot(String entity, Object pk, int used, int idle, int rows) {
        DynamicObject holder = Driver.load(entity, pk);
        assertEquals(entity, Arrays.asList(used, idle, rows), Arrays.asList(holder.getInt("eafc_box_used"),
                holder.getInt("eafc_box_idle"), holder.getDynamicObjectCollection("eafc_entryentity").size()));
    }

    /** On shelf opens the store tree with the boxes; shelving there closes it and the list says so. */
    @Test
    public void onShelfOpensStoreTreeAndShelvesTheBoxes() {
        // The full floor is given one idle slot and enabled first, so the tree has a floor that
        // can take the box.
        update(floor, "eafc_box_used", 1, "eafc_box_idle", 1, "enable", "1");
        list.selectRows(b2).click("eafc_onshelf");
        Driver.View tree = list.child("eafc_store_config_manage");
        // The selected box keys reach the store tree as a list in the eafc_archive_box_id custom
        // parameter.
        assertEquals(Collections.singletonList(b2), tree.view().getFormShowParameter().getCustomParam("eafc_archive_box_id"));

        // The shelf node is addressed by the "3:" prefix followed by the shelf key. Picking it
        // fills the embedded floor list, where the floor is selected before eafc_onshelves is
        // clicked.
        tree.clickTreeNode("eafc_tree_viewap", "3:" + shelf.getPkValue());
        tree.child("eafc_floor_config_base_pc").selectRows(fl);
        tree.click("eafc_onshelves");
        // The success message appears on the box list, not on the tree that ran the shelving.
        assertEquals(Collections.singletonList("上架成功"), list.successes());
        DynamicObject box = Driver.load(BOX, b2);
        assertEquals("1", box.getString("eafc_box_status"));
        assertEquals(fl, box.getDynamicObject("eafc_shelf_location_obj").getPkValue());
    }

    /** Off shelf asks; No changes nothing, Yes frees the slot and clears the locations. */
    @Test
    public void offShelfFreesTheSlotOnlyAfterYes() {
        // The confirmation quotes the number of selected records, 1 here.
        list.selectRows(b1).click("eafc_offshelf");
        assertEquals(Collections.singletonList("下架选中的1条记录无法恢复，确认下架该记录？"), list.confirms());
        // Answering No leaves B01 shelved and the floor still at 2 used, 0 idle and one box row.
        list.answer(false);
        assertEquals("1", Driver.load(BOX, b1).getString("eafc_box_status"));
        assertSlot(FLOOR, fl, 2, 0, 1);

        list.selectRows(b1).click("eafc_offshelf").answer(true);
        DynamicObject box = Driver.load(BOX, b1);
        // A box taken off gets status "2", not the "0" of a box never shelved.
        assertEquals("2", box.getString("eafc_box_status"));
        assertNull(box.get("eafc_shelf_location_obj"));
        // The floor goes from 2 used and 0 idle to 1 used and 1 idle, its box row is removed, and
        // it is enabled again now that it has room.
        assertSlot(FLOOR, fl, 1, 1, 0);
        assertEquals("1", Driver.load(FLOOR, fl).getString("enable"));
        assertSlot(SHELF, shelf.getPkValue(), 1, 9, 0);
        // The held records keep their box link but lose their shelf location.
        for (String entity : new String[] {"eafc_volume", "eafc_base_bill", "eafc_invoice"}) {
            assertNull(entity, held(entity, b1).get("eafc_shelf_location_obj"));
        }
    }

    /** Unbind releases what the boxes hold, frees the shelved box's slot and deletes the boxes. */
    @Test
    public void unbindReleasesFilesAndDeletesBoxes() {
        // One shelved and one loose box are unbound together.
        list.selectRows(b1, b2).click("eafc_unbind_box");
        assertEquals(Collections.singletonList("解绑盒号成功"), list.successes());
        assertNull(Driver.load(BOX, b1));
        assertNull(Driver.load(BOX, b2));
        // The deleted boxes disappear from the list rows as well as from the store.
        assertTrue(list.rows().isEmpty());
        for (String entity : new String[] {"eafc_volume", "eafc_base_bill", "eafc_invoice"}) {
            assertNull(entity, held(entity, b1));
        }
        // The base bill is not deleted; its box link is gone, its box status reads "1" and its
        // location is cleared.
        DynamicObject bill = Driver.query("eafc_base_bill")[0];
        assertEquals("1", bill.getString("eafc_box_status"));
        assertNull(bill.get("eafc_shelf_location_obj"));
        // Only B01 held a slot, so the floor and the shelf each drop by one used slot, as after
        // off shelf.
        assertSlot(FLOOR, fl, 1, 1, 0);
        assertSlot(SHELF, shelf.getPkValue(), 1, 9, 0);
    }

    /** A failure part way (a non-numeric key, as the code warns) rolls everything back. */
    @Test
    public void unbindFailurePartWayLeavesEverythingAsItWas() {
        // A key "x" is selected next to B01. The error text carries the number parse message, so
        // the keys are parsed as numbers and "x" fails after B01 has been reached.
        list.selectRows(b1, "x").click("eafc_unbind_box");
        assertEquals(Collections.singletonList("解绑盒号失败,For input string: \"x\""), list.errors());
        assertTrue(list.successes().isEmpty());
        // B01, its held records and the floor counts all read as they did before the click, so the
        // work already done on B01 was undone.
        assertNotNull(Driver.load(BOX, b1));
        for (String entity : new String[] {"eafc_volume", "eafc_base_bill", "eafc_invoice"}) {
            assertNotNull(entity, held(entity, b1));
        }
        assertSlot(FLOOR, fl, 2, 0, 1);
    }

    /** On shelf, off shelf and unbind refusals: wrong box status, out boxes, nothing selected; no tree, question or change. */
    @Test
    public void shelvingAndUnbindRefuseWrongStatusOutBoxesAndNoSelection() {
        // With B01 and B02 both selected, on shelf is refused because B01 is shelved, and off
        // shelf is refused because B02 is not.
        list.selectRows(b1, b2).click("eafc_onshelf").click("eafc_offshelf");
        list.selectRows().click("eafc_unbind_box");
        // Storage status "2" marks a box as out; after this, on shelf and unbind on B02 and off
        // shelf on B01 are each refused.
        update(loose, "fpy_storage_status", "2");
        update(shelved, "fpy_storage_status", "2");
        list.selectRows(b2).click("eafc_onshelf").click("eafc_unbind_box");
        list.selectRows(b1).click("eafc_offshelf");
        // The tips arrive in the order the buttons were clicked.
        assertEquals(Arrays.asList("请选择未上架的数据", "请选择已上架数据", "请选择要解绑的数据", "存在已出库的数据，不允许上架",
                "存在已出库的数据，不允许解绑", "存在已出库的数据，不允许下架"), list.tips());
        // No refusal opens a child view or asks a question.
        assertTrue(list.opened().isEmpty() && list.confirms().isEmpty());
        assertNotNull(Driver.load(BOX, b2));
    }

    /** Delete is refused for shelved boxes and boxes holding volumes; an empty box goes. */
    @Test
    public void deleteRefusesShelvedOrBoundBoxes() {
        // B02 gets eafc_book "2", the bound-volume case, while the new box B03 has "0" and no
        // location, so it is the one deletable box.
        update(loose, "eafc_book", "2");
        Object empty = Driver.seed(BOX, "eafc_box_num", "B03", "eafc_book", "0").getPkValue();
        // Refresh brings B03, seeded after the list opened, into the list.
        list.operate("refresh");
        list.selectRows(b1, empty).click("tbldel");
        list.selectRows(b2, empty).click("tbldel");
        assertEquals(Arrays.asList("盒号为：B01的盒子已上架，不支持已上架的盒子删除", "盒号为：B02存在绑定的案卷，不支持删除"),
                list.tips());
        // B03 survives the two refused deletes although it was selected in both, so a refusal
        // stops the whole selection.
        assertNotNull(Driver.load(BOX, empty));
        list.selectRows(empty).click("tbldel");
        assertNull(Driver.load(BOX, empty));
    }

    /** The shelf link opens the store tree at the floor; the box number opens the box info form. */
    @Test
    public void linksOpenStoreTreeAtFloorAndBoxInfo() {
        // The shelf location name link on B01 opens the store tree with the floor key as a custom
        // parameter, and the tree's floor list shows only that floor.
        list.clickHyperlink("eafc_shelf_location_obj_name", b1);
        Driver.View tree = list.child("eafc_store_config_manage");
        assertEquals(fl, tree.view().getFormShowParameter().getCustomParam("eafc_floor_config_base_id"));
        assertEquals(Collections.singletonList(fl), tree.child("eafc_floor_config_base_pc").rows());

        list.clickHyperlink("eafc_box_num", b2);
        Driver.View info = list.child("eafc_archive_box_info");
        assertEquals("B02", info.get("eafc_box_num"));
        // When the info form returns "unbound" to the list and closes, the list shows a success
        // message.
        info.view().returnDataToParent("unbound");
        info.close();
        assertEquals(Collections.singletonList("解绑成功"), list.successes());

        // The box name link on B02 does not open a form; only a message is shown.
        list.clickHyperlink("eafc_box_name", b2);
        assertEquals(Collections.singletonList("数据原因,跳转失败!"), list.messages());
    }
}
