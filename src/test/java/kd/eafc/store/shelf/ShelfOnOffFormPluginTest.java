/*
 * Checks the shelf on/off workspace. It builds a tree from the default category scheme; selecting
 * a business node shows tabs counting files to box, boxes to shelve, shelved boxes or volumes, and
 * opens a list for each shown tab. setUp seeds business types, a scheme whose root archive-type
 * row is stored after its children, files, volumes, unshelved boxes, and one box shelved on a
 * place. The tests check the tree shape, the labels and counts per node, the recount after an
 * off-shelf, a node without a business type, and a workspace with no scheme.
 */
package kd.eafc.store.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.TreeView;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** The shelf on/off workspace (ShelfOnOffFormPlugin on AbstractTreeTabFormPlugin). */
public class ShelfOnOffFormPluginTest {
    private static final String TREE = "eafc_treeviewap";
    private final Map<String, Long> bus = new HashMap<>();
    /**
     * These are string ids of scheme rows, used as tree node ids to find and click nodes.
     */
    private String root, pz, dy;
    private DynamicObject shelved;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 1L);
        for (String n : new String[] {"PZ", "FP", "HD", "DY"}) {
            bus.put(n, (Long) Driver.seed("eafc_business_type", "number", n, "name", n).getPkValue());
        }
        // Default scheme; the rows are stored children first: the archive type comes after them.
        DynamicObject scheme = new DynamicObject(EntityMetadataCache.getDataEntityType("eafc_category_scheme"));
        scheme.set("eafc_is_default", true);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("eafc_entryentity");
        // The root id is taken before any rows exist, so the children can name it as their pid;
        // the root row itself is added last.
        root = String.valueOf(Store.newId());
        pz = row(rows, root, "eafc_category", "PZ", "凭证", false, null);
        // PZMX is stored under pz, yet the test expects pz to show no children.
        row(rows, pz, "eafc_category", "PZMX", "凭证明细", false, null);
        row(rows, root, "eafc_category", "FP", "发票", true, null);
        row(rows, root, "eafc_category", "HD", "回单", false, null);
        // DY has paper manage mode "1", and the test expects its node to show the volume tab
        // instead of the file tab.
        dy = row(rows, root, "eafc_category", "DY", "清单", false, "1");
        rows.addNew().set("id", Long.valueOf(root));
        rows.get(rows.size() - 1).set("eafc_category_type", "eafc_archive_type");
        rows.get(rows.size() - 1).set("eafc_category_description", "会计档案");
        Store.save(scheme);
        // files: one unboxed voucher, one boxed voucher, one bank receipt; volumes of the lists
        Driver.seed("eafc_base_bill", "eafc_business", bus.get("PZ"));
        Driver.seed("eafc_base_bill", "eafc_business", bus.get("PZ"), "eafc_box", 99L);
        Driver.seed("eafc_base_bill", "eafc_business", bus.get("HD"));
        Driver.seed("eafc_volume", "eafc_business", bus.get("DY"));
        Driver.seed("eafc_volume", "eafc_business", bus.get("DY"), "eafc_box", 99L);
        // boxes to shelve (PZ, HD with the vouchers; FP boxed alone) and one shelved voucher box
        for (String n : new String[] {"PZ", "HD", "FP"}) {
            Driver.seed("eafc_voucher_soft_box", "eafc_business", bus.get(n), "eafc_box_status", "0");
        }
        // The shelf and place each hold one used box and no idle one; the shelved box is located
        // there.
        DynamicObject shelf = Driver.seed("eafc_shelf_config", "eafc_box_used", 1, "eafc_box_idle", 0);
        DynamicObject place = Driver.seed("eafc_floor_config_base", "eafc_shelf_fid", shelf.getPkValue(),
                "eafc_box_used", 1, "eafc_box_idle", 0);
        shelved = Driver.seed("eafc_voucher_soft_box", "eafc_business", bus.get("PZ"), "eafc_box_status", "1",
                "eafc_shelf_location_obj", place.getPkValue());
    }

    /**
     * Adds a scheme row with a fresh id and the given parent. It resolves the business type from
     * the first two characters of the code, so PZMX maps to PZ and any code must have at least two
     * characters. The id is returned as a String to match tree node ids.
     */
    private static String row(DynamicObjectCollection rows, String pid, String type, String code, String desc,
            boolean alone, String paperMode) {
        DynamicObject r = rows.addNew();
        long id = Store.newId();
        r.set("id", id);
        r.set("pid", pid);
        r.set("eafc_category_type", type);
        r.set("eafc_category_code", code);
        r.set("eafc_category_description", desc);
        r.set("eafc_category", Driver.query("eafc_business_type",
                new kd.bos.orm.query.QFilter("number", "=", code.substring(0, 2)))[0].getPkValue());
        r.set("eafc_is_alone_box", alone);
        r.set("eafc_paper_manage_mode", paperMode);
        return String.valueOf(id);
    }

    /**
     * Collects the texts of the visible tab pages 1 to 4 in key order and returns them as a list
     * string such as "[a, b]".
     */
    private static String tabs(Driver.View v) {
        List<String> shown = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            String key = "eafc_tabpageap" + i;
            if (v.visible(key)) {
                shown.add(((TabPage) v.control(key)).getText().toString());
            }
        }
        return shown.toString();
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> result = new ArrayList<>();
        for (TreeNode n : nodes) {
            result.add(n.getText());
        }
        return result;
    }

    @Test
    public void openBuildsTreeAndShowsTheNodesTabsWithCounts() {
        Driver.View v = Driver.open("eafc_shelf_on_off");
        TreeNode top = ((TreeView) v.control(TREE)).findNode(root);
        assertEquals("会计档案", top.getText());
        assertEquals(List.of("凭证", "发票", "回单", "清单"), texts(top.getChildren()));
        assertTrue(((TreeView) v.control(TREE)).findNode(pz).getChildren() == null
                || ((TreeView) v.control(TREE)).findNode(pz).getChildren().isEmpty());
        // The first business node is selected: vouchers' files not boxed, boxes with HD (FP alone).
        assertEquals("[待整理-文件(1), 待上架(2), 已上架(1)]", tabs(v));
        assertEquals("eafc_tabpageap1", ((Tab) v.control("eafc_tabap")).getCurrentTab());
        // One list is opened for each of the three shown tabs.
        assertEquals(3, v.opened().size());
        // Lists kept in volumes show the volume tab instead of the file tab.
        v.clickTreeNode(TREE, dy);
        // For DY the file tab is hidden and tab 4 counts the one unboxed volume; no DY boxes
        // exist, so both box counts are 0.
        assertEquals("[待上架(0), 已上架(0), 待整理-案卷(1)]", tabs(v));
        v.clickTreeNode(TREE, pz);
        assertEquals("[待整理-文件(1), 待上架(2), 已上架(1)]", tabs(v));
        // The two clicks raise the number of opened lists from 3 to 6.
        assertEquals(6, v.opened().size());
    }

    @Test
    public void offShelfInABoxListRefreshesTheCounts() {
        Driver.View v = Driver.open("eafc_shelf_on_off");
        Driver.View shelvedList = null;
        for (Driver.View c : v.opened()) {
            // The shelved-box list is picked out by its custom param, which joins the business
            // code and the tab number.
            if ("PZ_TAB3".equals(c.view().getFormShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE"))) {
                shelvedList = c;
            }
        }
        // The off-shelf is confirmed, so the shelved box gets status "2" and moves from the
        // shelved count into the to-shelve count (2 to 3).
        shelvedList.selectRows(shelved.getPkValue()).click("eafc_offshelf").answer(true);
        assertEquals("2", Driver.load("eafc_voucher_soft_box", shelved.getPkValue()).getString("eafc_box_status"));
        assertEquals("[待整理-文件(1), 待上架(3), 已上架(0)]", tabs(v));
        // The refresh key the box list leaves in the parent cache has been removed once the tabs
        // were recounted.
        assertNull(v.cache().get("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE"));
    }

    @Test
    public void nodeWithoutBusinessTypeShowsTipAndOpensNothing() {
        Driver.View v = Driver.open("eafc_shelf_on_off");
        // The root row has no business type, so the click gives only the tip and opens no further
        // list.
        v.clickTreeNode(TREE, root);
        assertEquals(List.of("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置"), v.tips());
        assertEquals(3, v.opened().size());
        // No default scheme: an empty tree and every tab hidden.
        Store.delete("eafc_category_scheme", Driver.query("eafc_category_scheme")[0].getPkValue());
        Driver.View empty = Driver.open("eafc_shelf_on_off");
        assertTrue(((TreeView) empty.control(TREE)).findNode(root) == null);
        assertFalse(empty.visible("eafc_tabpageap1") || empty.visible("eafc_tabpageap2")
                || empty.visible("eafc_tabpageap3") || empty.visible("eafc_tabpageap4"));
        assertTrue(empty.opened().isEmpty());
    }
}
