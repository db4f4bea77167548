/*
 * Drives the store configuration tree form through the stub Driver against in-memory data that
 * seed rebuilds before each test. Tests open the form and expand and click tree nodes, whose ids
 * are a level prefix plus a record id (1: store, 2: area, 3: shelf). They then check the child
 * list opened under the form, which buttons are visible, the tips and errors shown, and records
 * reloaded from the store after enable, disable, on-shelves and barcode-print clicks. The barcodes
 * helper parses the print file that a print click leaves on the list, so print tests can check
 * each printed page's barcodes.
 */
package kd.eafc.store.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;
import kd.bos.stub.Store;

/** The store tree (StoreConfigManageTreeFormPlugin) and the floor barcode print. */
public class StoreConfigManageTreeTest {

    /**
     * TREE is the tree control key; FLOORS and SHELVES are the entity names used both to seed
     * records and to reload them for checks.
     */
    static final String TREE = "eafc_tree_viewap";
    static final String FLOORS = "eafc_floor_config_base";
    static final String SHELVES = "eafc_shelf_config";
    /** Store, its two areas, shelves 柜一 (enabled), 柜二 (disabled) in area 1 and 柜一 in area 2, floors 1 and 2 of shelf 1. */
    static long store, area1, area2, shelf1, shelf2, shelf3, floor1, floor2;

    @Before
    public void setUp() {
        // Seeding before every test means each test starts from the same records, whatever earlier
        // tests saved; tests read ids from the static fields rather than fixed numbers.
        seed();
    }

    static void seed() {
        // Reset comes first so records from the previous test are gone before any seeding.
        Driver.reset();
        Driver.seed("bos_user", "id", 7L, "number", "u7", "name", "U7");
        // User 7 is seeded before logging in as 7 in org 100, so the creator and modifier 7 that
        // floor sets point at an existing user.
        Driver.login(7L, 100L);
        DynamicObject s = Driver.seed("eafc_store_config_base", "number", "01", "name", "一号库房", "enable", "1");
        s.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_area_name", "甲区");
        s.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_area_name", "乙区");
        // The store is saved after both area rows are added, and only then are the pks of the
        // store and its rows read into store, area1 and area2.
        Store.save(s);
        store = (Long) s.getPkValue();
        area1 = (Long) s.getDynamicObjectCollection("eafc_entryentity").get(0).getPkValue();
        area2 = (Long) s.getDynamicObjectCollection("eafc_entryentity").get(1).getPkValue();
        // Status "1" is enabled and "2" disabled. shelf3 reuses the name 柜一 in the other area,
        // which gives the search test two matches.
        shelf1 = shelf("01-01-01", "柜一", "1", area1);
        shelf2 = shelf("01-01-02", "柜二", "2", area1);
        shelf3 = shelf("01-02-01", "柜一", "1", area2);
        // floor1 holds 2 boxes and floor2 holds 5, so two boxes exactly fill floor1 and three are
        // too many for it.
        floor1 = floor("01-01-01-1-1", shelf1, 2);
        floor2 = floor("01-01-01-1-2", shelf1, 5);
    }

    static long shelf(String no, String name, String status, long area) {
        // Every shelf starts with 10 boxes in total and 10 idle, so putting two boxes on shelf1
        // leaves 8 idle, as the on-shelves test expects.
        return (Long) Driver.seed(SHELVES, "billno", no, "eafc_shelf_name", name, "eafc_shelf_status", status,
                "eafc_area_fid", area, "eafc_box_total", 10, "eafc_box_idle", 10).getPkValue();
    }

    static long floor(String no, long shelf, int total) {
        // Floors start enabled ("1") with idle equal to total; creator and modifier point at the
        // logged-in user 7.
        return (Long) Driver.seed(FLOORS, "number", no, "eafc_shelf_fid", shelf, "eafc_box_total", total,
                "eafc_box_idle", total, "enable", "1", "creator", 7L, "modifier", 7L).getPkValue();
    }

    /** Opens the tree (with custom params) and clicks a shelf's node after expanding its store and area. */
    private static View openAtShelf(Map<String, Object> params, long shelf, long area) {
        // params go to the form as custom show parameters; null means no boxes are waiting to be
        // put on shelves.
        View tree = Driver.open("eafc_store_config_manage", OperationStatus.ADDNEW, null, params);
        // The store must be expanded before the area and the area before the click, because child
        // nodes load only on expansion (the first test shows an unexpanded store with null
        // children).
        tree.expandTreeNode(TREE, "1:" + store).expandTreeNode(TREE, "2:" + area);
        return tree.clickTreeNode(TREE, "3:" + shelf);
    }

    private static TreeNode node(View tree, String id) {
        // The cast gives access to findNode, which looks a node up by its prefixed id.
        return ((TreeView) tree.control(TREE)).findNode(id);
    }

    private static Map<String, Object> boxesParam(Object... boxIds) {
        Map<String, Object> params = new HashMap<>();
        // Passing box ids under eafc_archive_box_id is what makes the on-shelves button visible;
        // without them it stays hidden (compare the first test with the on-shelves test).
        params.put("eafc_archive_box_id", Arrays.asList(boxIds));
        return params;
    }

    @Test
    public void treeLoadsLevelsAndNodeClicksOpenLists() {
        View tree = Driver.open("eafc_store_config_manage");
        // Children are null, not empty, until the node is expanded, so the tree loads lazily.
        assertNull(node(tree, "1:" + store).getChildren());
        tree.expandTreeNode(TREE, "1:" + store).expandTreeNode(TREE, "2:" + area1);
        assertEquals(2, node(tree, "1:" + store).getChildren().size());
        TreeNode disabled = node(tree, "3:" + shelf2);
        // A disabled shelf shows the 【禁用】 prefix and is coloured #FB2323; an enabled one would
        // show 【启用】, as the enable test checks.
        assertEquals("【禁用】柜二", disabled.getText());
        assertEquals("#FB2323", disabled.getColor());
        // the page cache's root has what the control shows
        String cached = tree.cache().get(tree.pageId() + ":root_node");
        // The root kept in the page cache under pageId + ":root_node" must hold the shelves just
        // loaded, so expansion writes the cache as well as the control.
        assertTrue(cached.contains("3:" + shelf1) && cached.contains("3:" + shelf2));

        // Clicking a store lists shelves of all its areas (three); clicking an area lists only its
        // own shelves (shelf1 and shelf2).
        tree.clickTreeNode(TREE, "1:" + store);
        assertEquals(Arrays.asList(shelf1, shelf2, shelf3), tree.child("eafc_shelf_config_pc").rows());
        tree.clickTreeNode(TREE, "2:" + area1);
        assertEquals(Arrays.asList(shelf1, shelf2), tree.child("eafc_shelf_config_pc").rows());
        assertFalse(tree.visible("eafc_print_barcode"));
        tree.clickTreeNode(TREE, "3:" + shelf1);
        assertEquals(Arrays.asList(floor1, floor2), tree.child("eafc_floor_config_base_pc").rows());
        // Barcode print is shown only while a shelf's floor list is open, and on-shelves stays
        // hidden because no box ids were passed.
        assertTrue(tree.visible("eafc_print_barcode"));
        assertFalse(tree.visible("eafc_onshelves"));
        // Clicking node -1 hides barcode print again.
        tree.clickTreeNode(TREE, "-1");
        assertFalse(tree.visible("eafc_print_barcode"));
    }

    @Test
    public void searchLoadsBranchesStepsThroughMatchesAndWraps() {
        View tree = Driver.open("eafc_store_config_manage");
        TreeView control = tree.control(TREE);
        String[] expected = {"3:" + shelf1, "3:" + shelf3, "3:" + shelf1};
        // Each search with the same text moves focus to the next match: shelf1, then shelf3, then
        // back to shelf1, so the third search wraps around.
        for (String id : expected) {
            tree.search("eafc_searchap", "柜一");
            assertEquals(id, control.getTreeState().getFocusNodeId());
        }
        // the match is clicked: its floor list is open
        assertEquals(Arrays.asList(floor1, floor2), tree.child("eafc_floor_config_base_pc").rows());
        // A search with no match is reported as a tip, not an error.
        tree.search("eafc_searchap", "柜九");
        assertEquals(Collections.singletonList("已完成搜索,没有找到搜索项。"), tree.tips());
        assertTrue(tree.errors().isEmpty());
        // a branch loaded before (expanded, or walked by the first search) is not loaded again
        View expanded = Driver.open("eafc_store_config_manage").expandTreeNode(TREE, "1:" + store);
        expanded.search("eafc_searchap", "柜九");
        String cached = expanded.cache().get(expanded.pageId() + ":root_node");
        // Splitting on a node's id gives 2 pieces only when the id occurs exactly once; for
        // example "a|b".split("\\|") gives 2. A branch loaded a second time would appear twice and
        // give 3.
        assertEquals(2, cached.split("\"id\":\"2:" + area1 + "\"").length);
        assertEquals(2, cached.split("\"id\":\"3:" + shelf1 + "\"").length);
    }

    @Test
    public void enableAndDisableTheSelectedRowsOfTheLastList() {
        View tree = Driver.open("eafc_store_config_manage");
        tree.click("eafc_enable");
        // Enable with no list open yet is refused as an error.
        assertEquals(Collections.singletonList("请先点击树状结构节点以打开列表页面"), tree.errors());
        tree.expandTreeNode(TREE, "1:" + store).expandTreeNode(TREE, "2:" + area1).clickTreeNode(TREE, "2:" + area1);
        View list = tree.child("eafc_shelf_config_pc");
        tree.click("eafc_disable");
        // With a list open but no rows ticked, disable only gives a tip.
        assertEquals(Collections.singletonList("请先勾选数据"), tree.tips());

        list.selectRows(shelf2);
        tree.click("eafc_enable");
        // Enabling changes the stored status and also relabels the tree node, so the node text
        // follows the saved record without reloading the tree.
        assertEquals("1", Driver.load(SHELVES, shelf2).getString("eafc_shelf_status"));
        assertEquals("【启用】柜二", node(tree, "3:" + shelf2).getText());
        list.selectRows(shelf1, shelf2);
        tree.click("eafc_disable");
        assertEquals("2", Driver.load(SHELVES, shelf1).getString("eafc_shelf_status"));
        assertEquals("2", Driver.load(SHELVES, shelf2).getString("eafc_shelf_status"));
        // The success messages appear on the list view, not on the tree form.
        assertEquals(Arrays.asList("启用成功", "禁用成功"), list.successes());

        // floors keep their status in "enable"
        tree.clickTreeNode(TREE, "3:" + shelf1);
        tree.child("eafc_floor_config_base_pc").selectRows(floor2);
        tree.click("eafc_disable");
        // Floors record disable as "2" in enable, where shelves use eafc_shelf_status.
        assertEquals("2", Driver.load(FLOORS, floor2).getString("enable"));
    }

    @Test
    public void disablingAShelfOrFloorHoldingBoxesIsRefusedAndNothingSaved() {
        DynamicObject floor = Driver.load(FLOORS, floor1);
        // An entry row with a box number makes floor1, and below shelf1, count as holding a box.
        floor.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_no", "BX1");
        Store.save(floor);
        DynamicObject shelf = Driver.load(SHELVES, shelf1);
        shelf.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_no", "BX1");
        Store.save(shelf);

        View tree = openAtShelf(null, shelf1, area1);
        tree.child("eafc_floor_config_base_pc").selectRows(floor2, floor1);
        tree.click("eafc_disable");
        // Only floor1 holds a box, so only its number is named in the error.
        assertEquals(Collections.singletonList("层节号为:01-01-01-1-1的数据存在上架的盒子，无法禁用"), tree.errors());
        // floor2 was selected together with floor1 but stays enabled: one refused row stops the
        // whole batch.
        assertEquals("1", Driver.load(FLOORS, floor2).getString("enable"));

        tree.clickTreeNode(TREE, "2:" + area1);
        tree.child("eafc_shelf_config_pc").selectRows(shelf1);
        tree.click("eafc_disable");
        // Errors accumulate on the form, so the shelf message is at index 1, after the floor
        // message from the first click.
        assertEquals("柜子编号为: 01-01-01 的数据存在上架的盒子，无法禁用", tree.errors().get(1));
        assertEquals("1", Driver.load(SHELVES, shelf1).getString("eafc_shelf_status"));
    }

    @Test
    public void onShelvesPutsTheBoxesOnTheSelectedFloor() {
        long business = (Long) Driver.seed("eafc_business_type", "number", "PZ", "name", "凭证").getPkValue();
        // box1 carries a business type and box2 has none; the volume and bill point at box1, the
        // invoice at box2.
        long box1 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX1", "eafc_business", business).getPkValue();
        long box2 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX2").getPkValue();
        long volume = (Long) Driver.seed("eafc_volume", "eafc_box", box1).getPkValue();
        long bill = (Long) Driver.seed("eafc_base_bill", "eafc_box", box1).getPkValue();
        long invoice = (Long) Driver.seed("eafc_invoice", "eafc_box", box2).getPkValue();

        View tree = openAtShelf(boxesParam(box1, box2), shelf1, area1);
        assertTrue(tree.visible("eafc_onshelves"));
        tree.child("eafc_floor_config_base_pc").selectRows(floor1);
        tree.click("eafc_onshelves");

        // A successful on-shelves closes the form and returns the operation key as its data.
        assertFalse(tree.isOpen());
        assertEquals("eafc_onshelves", tree.returnData());
        for (long box : new long[] {box1, box2}) {
            DynamicObject b = Driver.load("eafc_voucher_soft_box", box);
            assertEquals("1", b.getString("eafc_box_status"));
            assertEquals(floor1, b.get("eafc_shelf_location_obj.id"));
        }
        DynamicObject floor = Driver.load(FLOORS, floor1);
        // floor1 holds 2, so two boxes give used 2 and idle 0, and a full floor gets enable "0".
        assertEquals(2, floor.getInt("eafc_box_used"));
        assertEquals(0, floor.getInt("eafc_box_idle"));
        assertEquals("0", floor.getString("enable"));
        assertEquals("BX1", floor.getDynamicObjectCollection("eafc_entryentity").get(0).getString("eafc_box_no"));
        // The first floor entry row copies box1's business type.
        assertEquals(business, floor.getDynamicObjectCollection("eafc_entryentity").get(0).get("eafc_business_type.id"));
        DynamicObject shelf = Driver.load(SHELVES, shelf1);
        assertEquals(2, shelf.getInt("eafc_box_used"));
        // shelf1 had 10 idle, so after two boxes it shows 8 idle, 2 used and one entry row per
        // box.
        assertEquals(8, shelf.getInt("eafc_box_idle"));
        assertEquals(2, shelf.getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals(floor1, Driver.load("eafc_volume", volume).get("eafc_shelf_location_obj.id"));
        assertEquals(floor1, Driver.load("eafc_base_bill", bill).get("eafc_shelf_location_obj.id"));
        assertEquals(floor1, Driver.load("eafc_invoice", invoice).get("eafc_shelf_location_obj.id"));
        // a behaviour record for the file and the invoice, none for the volume
        assertEquals(2, Driver.query("eafc_behavior_log").length);
        assertEquals(1, Driver.query("eafc_behavior_log", new QFilter("eafc_data_id", "=", invoice)).length);
    }

    @Test
    public void onShelvesRefusesTwoRowsADisabledFullOrTooSmallFloor() {
        long box1 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX1").getPkValue();
        long box2 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX2").getPkValue();
        long box3 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX3").getPkValue();
        // This extra floor is saved with enable "2" so it counts as disabled.
        long disabled = floor("01-01-01-1-3", shelf1, 5);
        DynamicObject d = Driver.load(FLOORS, disabled);
        d.set("enable", "2");
        Store.save(d);
        DynamicObject full = Driver.load(FLOORS, floor2);
        // floor2 used 5 of its 5 boxes, so it counts as full.
        full.set("eafc_box_used", 5);
        Store.save(full);

        View tree = openAtShelf(boxesParam(box1, box2, box3), shelf1, area1);
        View list = tree.child("eafc_floor_config_base_pc");
        list.selectRows(floor1, floor2);
        tree.click("eafc_onshelves");
        list.selectRows(disabled);
        tree.click("eafc_onshelves");
        list.selectRows(floor2);
        tree.click("eafc_onshelves");
        list.selectRows(floor1);
        tree.click("eafc_onshelves");
        // The four clicks refuse in order: two rows selected, a disabled floor, a full floor, and
        // floor1 whose 2 idle places cannot take 3 boxes.
        assertEquals(Arrays.asList("请选择一条层节数据", "所选层节容量已被禁用请重新选择", "所选层节容量已满请重新选择",
                "所选层节容量不足请重新选择"), tree.tips());
        // None of the refusals closes the form or saves anything: boxes keep status "0" and floor1
        // still has 0 used.
        assertTrue(tree.isOpen());
        assertEquals("0", Driver.load("eafc_voucher_soft_box", box1).getString("eafc_box_status"));
        assertEquals(0, Driver.load(FLOORS, floor1).getInt("eafc_box_used"));
    }

    @Test
    public void openedAtAFloorShowsAndSelectsItAndToolbarReachesTheList() {
        Map<String, Object> params = new HashMap<>();
        // Opening with a floor id shows that floor's shelf node and focuses it, with its store and
        // area expanded.
        params.put("eafc_floor_config_base_id", floor2);
        View tree = Driver.open("eafc_store_config_manage", OperationStatus.ADDNEW, null, params);
        TreeView control = tree.control(TREE);
        assertEquals("3:" + shelf1, control.getTreeState().getFocusNodeId());
        assertTrue(control.getTreeState().getExpandedNodeIds().containsAll(Arrays.asList("1:" + store, "2:" + area1)));
        View list = tree.child("eafc_floor_config_base_pc");
        assertEquals(Arrays.asList(floor1, floor2), list.rows());
        // The floor named in the parameter is also the selected row of the opened list.
        assertEquals(floor2, ((ListView) list.view()).getSelectedRows().get(0).getPrimaryKeyValue());

        // A floor added after the form opened appears only after refresh, giving 3 rows.
        floor("01-01-01-1-3", shelf1, 5);
        tree.click("eafc_refresh");
        assertEquals(3, list.rows().size());
        // Print uses the row still selected (floor2), so its number is the first barcode of the
        // one print file.
        tree.click("eafc_print_barcode");
        assertEquals(1, list.urls().size());
        assertEquals("01-01-01-1-2", barcodes(list.urls().get(0)).get(0).get(0));
    }

    @Test
    public void nineFloorsPrintAsTwoEntitiesAndAZeroBarcodeIsHidden() {
        Object[] floors = new Object[9];
        for (int i = 0; i < 9; i++) {
            // The ninth floor is numbered "0"; every floor is on shelf2 with room for 1 box.
            floors[i] = floor(i == 8 ? "0" : "N" + i, shelf2, 1);
        }
        View tree = openAtShelf(null, shelf2, area1);
        tree.child("eafc_floor_config_base_pc").selectRows(floors);
        tree.click("eafc_print_barcode");
        List<List<String>> pages = barcodes(tree.child("eafc_floor_config_base_pc").urls().get(0));
        // Eight barcodes fit on one printed entity, so nine floors give two: the first holds N0 to
        // N7.
        assertEquals(Arrays.asList("N0", "N1", "N2", "N3", "N4", "N5", "N6", "N7"), pages.get(0));
        assertEquals(2, pages.size());
        // The ninth floor, numbered "0", is on the second entity and its element is hidden, so it
        // reads as null.
        assertNull(pages.get(1).get(0));
    }

    /** Per printed entity, its barcodes (null when hidden), read from the print file. */
    private static List<List<String>> barcodes(String url) {
        try {
            // The url is a file URI; only the first job of the print file is read, as UTF-8 JSON.
            JSONObject job = JSON.parseObject(new String(Files.readAllBytes(Paths.get(new URI(url))), "UTF-8"))
                    .getJSONArray("jobs").getJSONObject(0);
            List<List<String>> result = new java.util.ArrayList<>();
            for (Object page : job.getJSONArray("pages")) {
                List<String> shown = new java.util.ArrayList<>();
                JSONArray elements = ((JSONObject) page).getJSONArray("elements");
                for (int i = 0; i < elements.size(); i++) {
                    JSONObject e = elements.getJSONObject(i);
                    // A hidden element gives null in place of its barcode, so positions still
                    // match the printed slots.
                    shown.add(e.getBooleanValue("hide") ? null : e.getJSONObject("value").getString("barcode"));
                }
                result.add(shown);
            }
            return result;
        } catch (Exception e) {
            // Any read or parse failure becomes an unchecked exception, which fails the calling
            // test.
            throw new IllegalStateException(e);
        }
    }
}
