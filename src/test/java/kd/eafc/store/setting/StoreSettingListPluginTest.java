/*
 * Covers the store list buttons: add and edit open the wizard with ADDNEW or EDIT status and the
 * storeId custom param, and delete removes selected stores together with their shelves and floors
 * or refuses with a tip. seedStore builds a full saved store: area rows on the store, then two
 * shelves per area linked by eafc_area_fid, each with one floor linked by eafc_shelf_fid. Other
 * test classes call seedStore too.
 */
package kd.eafc.store.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;
import kd.bos.stub.Store;

/** The store list (StoreSettingListPlugin) opens the wizard to add or edit, and deletes stores. */
public class StoreSettingListPluginTest {

    private View list;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 100L);
    }

    /** A store with saved areas ("01", "02", ...), each with two shelves of one floor each. */
    static DynamicObject seedStore(String no, String... areaStatus) {
        // Ten shelves, an area of 100 and area config on; the area rows added below each claim two
        // shelves.
        DynamicObject store = Driver.seed("eafc_store_config_base", "number", no, "name", "S" + no,
                "eafc_shelf_num", 10, "eafc_store_area", 100, "eafc_area_config", true);
        for (int i = 0; i < areaStatus.length; i++) {
            // The number of status values gives the number of areas, and each value becomes that
            // area's eafc_area_status.
            DynamicObject area = store.getDynamicObjectCollection("eafc_entryentity").addNew();
            area.set("eafc_area_no", "0" + (i + 1));
            area.set("eafc_area_name", "A" + (i + 1));
            area.set("eafc_area_shelf_num", 2);
            area.set("eafc_area_status", areaStatus[i]);
        }
        Store.save(store);
        // Reloaded after the save so that the area rows carry their stored pks, which the shelves
        // reference.
        store = Driver.load("eafc_store_config_base", store.getPkValue());
        for (DynamicObject area : store.getDynamicObjectCollection("eafc_entryentity")) {
            for (int j = 1; j <= 2; j++) {
                // Shelf numbers join the store number, the area number and the shelf index, e.g.
                // "01-02-02" for the second shelf of area "02" in store "01".
                DynamicObject shelf = Driver.seed("eafc_shelf_config", "billno",
                        no + "-" + area.getString("eafc_area_no") + "-0" + j, "eafc_area_fid", area.getPkValue());
                // Each shelf gets one floor, numbered from the shelf number plus "-1-1".
                Driver.seed("eafc_floor_config_base", "number", shelf.getString("billno") + "-1-1",
                        "eafc_shelf_fid", shelf.getPkValue());
            }
        }
        return store;
    }

    static int count(String entity, QFilter... filters) {
        // Counts records of the entity that match all given filters, or every record when none are
        // given.
        return Driver.query(entity, filters).length;
    }

    private View openList() {
        list = Driver.openList("eafc_store_config_base", null, null);
        return list;
    }

    @Test
    public void addOpensTheWizardWithANewStorePage() {
        openList().click("eafc_add");
        View wizard = list.child("eafc_store_config_process");
        assertNotNull(wizard);
        assertEquals(OperationStatus.ADDNEW, wizard.view().getFormShowParameter().getStatus());
        // With no store seeded, the new store page proposes "01"; save stays hidden on the first
        // wizard step.
        assertEquals("01", wizard.child("eafc_sc_store").get("number"));
        assertFalse(wizard.visible("eafc_save"));
    }

    @Test
    public void editOpensTheWizardOnTheFocusedStore() {
        seedStore("01", "1");
        DynamicObject store = seedStore("02", "1");
        openList().focusRow(store.getPkValue()).click("eafc_edit");
        View wizard = list.child("eafc_store_config_process");
        assertEquals(OperationStatus.EDIT, wizard.view().getFormShowParameter().getStatus());
        assertEquals(store.getPkValue(), wizard.view().getFormShowParameter().getCustomParam("storeId"));
        View page = wizard.child("eafc_sc_store");
        assertEquals("02", page.get("number"));
        // a saved area keeps its shelf count locked
        assertFalse(page.enabled("eafc_area_shelf_num", 0));
    }

    @Test
    public void deleteRemovesTheSelectedStoresWithTheirShelvesAndFloors() {
        // Store "01" has two areas and so four shelves and four floors; store "02" has one area,
        // two shelves and two floors.
        DynamicObject gone = seedStore("01", "0", "0");
        DynamicObject kept = seedStore("02", "0");
        openList().selectRows(gone.getPkValue()).click("tbldel");
        // An empty tip list shows the delete went through without a refusal.
        assertEquals("[]", list.tips().toString());
        assertNull(Driver.load("eafc_store_config_base", gone.getPkValue()));
        assertNotNull(Driver.load("eafc_store_config_base", kept.getPkValue()));
        assertEquals(2, count("eafc_shelf_config"));
        // The like filters check that nothing numbered under store "01" survives.
        assertEquals(0, count("eafc_shelf_config", new QFilter("billno", "like", "01-%")));
        assertEquals(2, count("eafc_floor_config_base"));
        assertEquals(0, count("eafc_floor_config_base", new QFilter("number", "like", "01-%")));
    }

    @Test
    public void deleteIsRefusedWithATipAndRemovesNothing() {
        DynamicObject withBoxes = seedStore("01", "0", "0");
        DynamicObject other = seedStore("02", "0");
        DynamicObject noAreas = seedStore("03");
        // The second shelf of area "02" in store "01"; marking a box as used on it blocks deletion
        // of that store.
        DynamicObject shelf = Driver.query("eafc_shelf_config", new QFilter("billno", "=", "01-02-02"))[0];
        shelf.set("eafc_box_used", 1);
        Store.save(shelf);
        // Nothing is selected yet, which gives the first tip.
        openList().click("tbldel");
        // A store without areas gives the second tip.
        list.selectRows(noAreas.getPkValue()).click("tbldel");
        // One blocked store among the selection refuses the whole delete, so store "02" survives
        // as well.
        list.selectRows(other.getPkValue(), withBoxes.getPkValue()).click("tbldel");
        assertEquals(Arrays.asList("请选中数据", "找不到区域信息", "库房中含有已上架盒子，不允许删除"), list.tips());
        assertEquals(3, count("eafc_store_config_base"));
        // Store "01" has 4 shelves and store "02" has 2, giving 6; store "03" has none. Floors add
        // up the same way.
        assertEquals(6, count("eafc_shelf_config"));
        assertEquals(6, count("eafc_floor_config_base"));
    }
}
