/*
 * Checks the ground tree form over the store, area, shelf and floor hierarchy seeded by
 * StoreConfigManageTreeTest.seed. A click on a store or area node lists its shelves, a click on a
 * shelf lists its floors, a search focuses the matching node, and later opens read the tree from a
 * cache. Opened with box ids, the form shelves the boxes onto one selected floor and updates the
 * floor and shelf counts; opened with a floor id, it focuses that floor's shelf and selects the
 * floor.
 */
package kd.eafc.store.tree;

import static kd.eafc.store.tree.StoreConfigManageTreeTest.area1;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.area2;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.floor1;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.floor2;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.shelf1;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.shelf2;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.shelf3;
import static kd.eafc.store.tree.StoreConfigManageTreeTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;
import kd.bos.stub.Store;

/** The ground tree (ArchiveGroundTreeFormPlugin) with the shelf and floor lists. */
public class ArchiveGroundTreeTest {

    private static final String TREE = "eafc_treeview";

    @Before
    public void setUp() {
        StoreConfigManageTreeTest.seed();
    }

    /**
     * Opens the form in ADDNEW status with a single custom param, whose key picks the mode: box
     * ids for shelving, or a floor id for the jump.
     */
    private static View open(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return Driver.open("eafc_archive_ground_tree", OperationStatus.ADDNEW, null, params);
    }

    @Test
    public void treeFromTheCacheNodeClicksListShelvesOrFloorsSearchFindsByText() {
        View tree = Driver.open("eafc_archive_ground_tree");
        TreeView control = tree.control(TREE);
        assertEquals(1, control.getNodes().size());
        assertEquals("一号库房", control.getNodes().get(0).getText());
        assertEquals("柜二", control.findNode(String.valueOf(shelf2)).getText());

        tree.clickTreeNode(TREE, String.valueOf(store));
        // The store node lists all three shelves, while area1 lists only shelf1 and shelf2.
        assertEquals(Arrays.asList(shelf1, shelf2, shelf3), tree.child("eafc_shelf_config").rows());
        tree.clickTreeNode(TREE, String.valueOf(area1));
        assertEquals(Arrays.asList(shelf1, shelf2), tree.child("eafc_shelf_config").rows());
        tree.clickTreeNode(TREE, String.valueOf(shelf1));
        assertEquals(Arrays.asList(floor1, floor2), tree.child("eafc_floor_config_base").rows());

        // The search text matches area2, so focus moves there and the shelf list narrows to
        // shelf3.
        tree.search("eafc_searchap", "乙");
        assertEquals(String.valueOf(area2), control.getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList(shelf3), tree.child("eafc_shelf_config").rows());

        // the next open reads the cached tree, not the renamed store
        DynamicObject s = Driver.load("eafc_store_config_base", store);
        s.set("name", "二号库房");
        Store.save(s);
        View again = Driver.open("eafc_archive_ground_tree");
        assertEquals("一号库房", ((TreeView) again.control(TREE)).getNodes().get(0).getText());
        assertTrue(tree.errors().isEmpty() && again.errors().isEmpty());
    }

    @Test
    public void onShelvesMovesTheBoxesToTheSelectedFloor() {
        long box1 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX1").getPkValue();
        long box2 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX2").getPkValue();
        long box3 = (Long) Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "BX3").getPkValue();
        View tree = open("eafc_archive_box_id", Arrays.asList(box1, box2));
        // Three attempts fail in turn: no node is selected, then an area node is selected, then
        // two floors are selected; each gives the tip listed below.
        tree.click("eafc_onshelves");
        tree.clickTreeNode(TREE, String.valueOf(area1)).click("eafc_onshelves");
        tree.clickTreeNode(TREE, String.valueOf(shelf1));
        tree.child("eafc_floor_config_base").selectRows(floor1, floor2);
        tree.click("eafc_onshelves");
        assertEquals(Arrays.asList("请选中层节上架", "请选中层节上架", "请选择一条层节数据"), tree.tips());

        // With exactly one floor selected, the move succeeds, the form closes and it returns the
        // button key.
        tree.child("eafc_floor_config_base").selectRows(floor1);
        tree.click("eafc_onshelves");
        assertFalse(tree.isOpen());
        assertEquals("eafc_onshelves", tree.returnData());
        DynamicObject floor = Driver.load("eafc_floor_config_base", floor1);
        // The two boxes fill floor1, leaving used 2 and idle 0; a full floor is set to enable "0",
        // and it gets one entry row per box.
        assertEquals(2, floor.getInt("eafc_box_used"));
        assertEquals(0, floor.getInt("eafc_box_idle"));
        // full: disabled by the system ("0"), as the store tree does
        assertEquals("0", floor.getString("enable"));
        assertEquals(2, floor.getDynamicObjectCollection("eafc_entryentity").size());
        DynamicObject shelf = Driver.load("eafc_shelf_config", shelf1);
        // The shelf's totals rise by the same two boxes, to used 2 and idle 8.
        assertEquals(2, shelf.getInt("eafc_box_used"));
        assertEquals(8, shelf.getInt("eafc_box_idle"));
        assertEquals(2, shelf.getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals("1", Driver.load("eafc_voucher_soft_box", box2).getString("eafc_box_status"));
        assertEquals(floor1, Driver.load("eafc_voucher_soft_box", box2).get("eafc_shelf_location_obj.id"));

        // the full floor, and a floor too small for the boxes, are refused
        View next = open("eafc_archive_box_id", Arrays.asList(box3, box1, box2, box3, box1, box2));
        next.clickTreeNode(TREE, String.valueOf(shelf1));
        next.child("eafc_floor_config_base").selectRows(floor1);
        next.click("eafc_onshelves");
        next.child("eafc_floor_config_base").selectRows(floor2);
        next.click("eafc_onshelves");
        assertEquals(Arrays.asList("所选层节容量已满请重新选择", "所选层节容量不足请重新选择"), next.tips());
        // After both refusals box3 is still not shelved, so its status stays "0".
        assertEquals("0", Driver.load("eafc_voucher_soft_box", box3).getString("eafc_box_status"));
    }

    @Test
    public void jumpsToTheFloorHandedIn() {
        // A handed-in floor2 focuses its shelf, shelf1, and its floor list opens with floor2
        // selected.
        View tree = open("eafc_floor_config_base_id", floor2);
        assertEquals(String.valueOf(shelf1), ((TreeView) tree.control(TREE)).getTreeState().getFocusNodeId());
        View list = tree.child("eafc_floor_config_base");
        assertEquals(Arrays.asList(floor1, floor2), list.rows());
        assertEquals(floor2, ((ListView) list.view()).getSelectedRows().get(0).getPrimaryKeyValue());
    }
}
