/*
 * Walks the store wizard end to end. The store page is filled and checked on next step, then the
 * shelf page opens with one card per area. Each card's shelf settings are kept in its row as text
 * when another card is clicked, and save writes the store, its areas, shelves and nodes, with
 * numbers and names built from store, area, shelf, layer and node. Other tests edit a saved store,
 * step back and close unsaved. The list, wizard and page fields are set by newStore or by the test
 * itself, and shelfPage, fill and save use them afterwards.
 */
package kd.eafc.store.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;

/**
 * The store wizard (StoreConfigProcessFormPlugin) with its store page and shelf page
 * (ShelfConfigFormPlugin): next step, shelf settings, save of a new or an edited store, previous
 * step and close.
 */
public class StoreWizardTest {

    private View list;
    private View wizard;
    private View page;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 100L);
    }

    /** A new store from the list: 10 shelves, 100 m2, areas of the given shelf counts. */
    private void newStore(int... areaShelves) {
        list = Driver.openList("eafc_store_config_base", null, null);
        list.click("eafc_add");
        wizard = list.child("eafc_store_config_process");
        page = wizard.child("eafc_sc_store");
        page.set("name", "K").set("eafc_shelf_num", 10).set("eafc_store_area", new BigDecimal("100"));
        // Area config is on only when area shelf counts are given; without areas the store becomes
        // a single shelf card.
        page.set("eafc_area_config", areaShelves.length > 0);
        for (int i = 0; i < areaShelves.length; i++) {
            // Each newentry adds the row that the following set calls fill by index.
            page.operate("newentry");
            page.set("eafc_area_name", i, "Q" + (i + 1)).set("eafc_area_shelf_num", i, areaShelves[i]);
        }
    }

    private View shelfPage() {
        // Null until a next step passes validation.
        return wizard.child("eafc_sc_shelf");
    }

    /** Shelf settings of the selected card: 2 layers of 3 nodes, 5 boxes a node. */
    private static void fill(View shelf, String start, String side, String startEnd) {
        // Box radio "1" uses a fixed box count per node; radio "2" needs a preset width instead,
        // as the refusal test shows.
        shelf.set("eafc_start_no", start).set("eafc_double_side_radio", side).set("eafc_start_end", startEnd)
                .set("eafc_left_code", "L").set("eafc_right_code", "R").set("eafc_single_side_num", "2")
                .set("eafc_single_layer_num", "3").set("eafc_pre_box_radio", "1").set("eafc_box_num", 5);
    }

    /** Saves as a user can: only with the save button showing. */
    private void save() {
        // Fails the test if save is hidden, i.e. when still on the store page.
        assertTrue(wizard.visible("eafc_save"));
        wizard.click("eafc_save");
    }

    private static DynamicObject[] shelves(Object areaPk) {
        return Driver.query("eafc_shelf_config", new QFilter("eafc_area_fid", "=", areaPk));
    }

    private static DynamicObject[] nodes(DynamicObject shelf) {
        return Driver.query("eafc_floor_config_base", new QFilter("eafc_shelf_fid", "=", shelf.getPkValue()));
    }

    @Test
    public void nextStepChecksTheStoreThenOpensOneShelfCardPerArea() {
        list = Driver.openList("eafc_store_config_base", null, null);
        list.click("eafc_add");
        wizard = list.child("eafc_store_config_process");
        page = wizard.child("eafc_sc_store");
        // Each next-step click below stops at the first broken rule and adds one tip; the page is
        // fixed step by step in between, giving eight tips in order.
        wizard.click("eafc_next_step");
        page.set("name", "K").set("eafc_shelf_num", 5).set("eafc_store_area", new BigDecimal("50"));
        // "123" is one digit too long for a store number.
        page.set("number", "123");
        wizard.click("eafc_next_step");
        // Area config on with no area rows.
        page.set("number", "01").set("eafc_area_config", true);
        wizard.click("eafc_next_step");
        page.operate("newentry");
        page.operate("newentry");
        wizard.click("eafc_next_step");
        // Shelf counts 3 + 3 = 6 exceed the store's 5.
        page.set("eafc_area_name", 0, "Q1").set("eafc_area_name", 1, "Q2").set("eafc_area_shelf_num", 0, 3)
                .set("eafc_area_shelf_num", 1, 3);
        wizard.click("eafc_next_step");
        // 3 + 2 now fits, but both areas are numbered "01".
        page.set("eafc_area_shelf_num", 1, 2).set("eafc_area_no", 1, "01");
        wizard.click("eafc_next_step");
        page.set("eafc_area_no", 1, "123");
        wizard.click("eafc_next_step");
        // Area 60 on one row exceeds the store's 50.
        page.set("eafc_area_no", 1, "02").set("eafc_area_area", 1, new BigDecimal("60"));
        wizard.click("eafc_next_step");
        assertNull(shelfPage());
        assertEquals(Arrays.asList("库房必填字段为空，请先填入必填字段", "库房编码长度不能超过两位数", "设置为区域时，区域信息必填",
                "区域信息必填字段为空，请填入必填字段", "区域的密集架组数之和不能大于库房的密集架组数", "区域编码不允许重复",
                "区域编码长度不能超过密集架流水号位制", "区域面积的和不能大于库房面积"), wizard.tips());

        // An area of 10 fits, so this click passes and opens the shelf page.
        page.set("eafc_area_area", 1, new BigDecimal("10"));
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        assertEquals(2, shelf.rowCount("eafc_store_entity"));
        assertEquals("02", shelf.get("eafc_area_no", 1));
        // Each card carries its area number and its area's shelf count.
        assertEquals(2, shelf.get("eafc_shelf_count", 1));
        assertTrue(wizard.visible("eafc_save") && wizard.visible("eafc_pre_step"));
        // On the shelf step, next gives way to save and previous.
        assertFalse(wizard.visible("eafc_next_step"));
    }

    @Test
    public void aStoreWithoutAreasIsOneShelfCard() {
        newStore();
        wizard.click("eafc_next_step");
        assertEquals(1, shelfPage().rowCount("eafc_store_entity"));
        assertEquals("01", shelfPage().get("eafc_area_no", 0));
        // With no areas the single card takes the number "01" and all 10 store shelves.
        assertEquals(10, shelfPage().get("eafc_shelf_count", 0));
    }

    @Test
    public void shelfPageFillsEndNumbersKeepsRowsAndChecksInputs() {
        newStore(3, 7);
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        // Saving the card with no start number gives the first tip.
        shelf.click("eafc_save_shelf");
        // Start 98 with 3 shelves would end at 100, beyond two digits.
        shelf.set("eafc_start_no", "98");
        // A non-number is rejected as out of range.
        shelf.set("eafc_start_no", "x");
        // "1" is stored padded as "01" and the end becomes 1 + 3 - 1 = 3; the card save is still
        // refused for the missing box count.
        shelf.set("eafc_start_no", "1").click("eafc_save_shelf");
        assertEquals(Arrays.asList("起始号不能为空", "结束号超过位制的最大值，请确认起始号和密集架组数是否正确",
                "起始号必须大于等于0并且小于位制的最大值", "装盒数不能为空"), shelf.tips());
        // the refused saves did not run: the card keeps no settings
        assertTrue(StringUtils.isEmpty((String) shelf.get("eafc_shelf_info", 0)));
        assertEquals("01", shelf.get("eafc_start_no"));
        assertEquals("03", shelf.get("eafc_end_no"));

        fill(shelf, "1", "2", "1");
        // Leaving card 0 writes its settings into row 0's eafc_shelf_info and clears the inputs
        // for card 1.
        shelf.clickEntryRow("eafc_store_entity", 1);
        assertTrue(((String) shelf.get("eafc_shelf_info", 0)).contains("\"shelfEndNo\":\"03\",\"isSingleSide\":false"));
        assertEquals("", shelf.get("eafc_start_no"));
        assertEquals("1", shelf.get("eafc_double_side_radio"));
        // The cleared inputs fall back to radio "1" and a box count of 0.
        assertEquals(0, shelf.get("eafc_box_num"));
        shelf.set("eafc_start_no", "1").set("eafc_left_code", "P");
        // Card 1 has 7 shelves, so start 1 ends at "07".
        assertEquals("07", shelf.get("eafc_end_no"));
        // Returning to card 0 restores its settings from row 0, and leaving card 1 stores its own
        // in row 1.
        shelf.clickEntryRow("eafc_store_entity", 0);
        assertEquals(Arrays.asList("01", "03", "L"), Arrays.asList(shelf.get("eafc_start_no"),
                shelf.get("eafc_end_no"), shelf.get("eafc_left_code")));
        assertEquals("2", shelf.get("eafc_double_side_radio"));
        assertEquals(5, shelf.get("eafc_box_num"));
        assertTrue(((String) shelf.get("eafc_shelf_info", 1)).contains("\"shelfEndNo\":\"07\""));
    }

    @Test
    public void savedAreasAreLockedOnTheShelfPageOfAnEditedStore() {
        DynamicObject store = StoreSettingListPluginTest.seedStore("01", "1");
        wizard = Driver.open("eafc_store_config_process", OperationStatus.EDIT, null,
                Collections.singletonMap("storeId", store.getPkValue()));
        // Adds a new area next to the saved one; naming it makes the store page pass next step.
        wizard.child("eafc_sc_store").operate("newentry");
        wizard.child("eafc_sc_store").set("eafc_area_name", 1, "N");
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        // Card 0 is the saved area, so its inputs are locked; the new area's card is editable.
        assertFalse(shelf.enabled("eafc_start_no"));
        shelf.clickEntryRow("eafc_store_entity", 1);
        assertTrue(shelf.enabled("eafc_start_no"));
    }

    @Test
    public void savingANewStoreWritesItsAreasShelvesAndNodes() {
        // Three areas of 2, 3 and 3 shelves, numbered on from one another: 01-02, 03-05, 06-08.
        newStore(2, 3, 3);
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        // double sided with single-sided end shelves: each area's first and last shelf is single sided
        fill(shelf, "1", "2", "1");
        shelf.clickEntryRow("eafc_store_entity", 1);
        fill(shelf, "3", "2", "1");
        shelf.clickEntryRow("eafc_store_entity", 2);
        // The third area is single sided throughout.
        fill(shelf, "6", "1", "2");
        save();

        assertFalse(wizard.isOpen());
        assertTrue(wizard.confirms().isEmpty());
        assertEquals(Collections.singletonList("保存成功"), list.successes());
        DynamicObject store = Driver.query("eafc_store_config_base")[0];
        assertEquals("01", store.getString("number"));
        DynamicObjectCollection areas = store.getDynamicObjectCollection("eafc_entryentity");
        assertEquals(3, areas.size());
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(areas.get(0).getBoolean("eafc_one_side"),
                areas.get(1).getBoolean("eafc_one_side"), areas.get(2).getBoolean("eafc_one_side")));
        assertEquals(8, Driver.query("eafc_shelf_config").length);
        // Area 1 has two single end shelves (2 x 6); area 2 has single, double and single shelves
        // (6 + 12 + 6); area 3 has three single shelves (3 x 6), 54 nodes in all.
        assertEquals(2 * 6 + 6 + 12 + 6 + 3 * 6, Driver.query("eafc_floor_config_base").length);

        DynamicObject[] first = shelves(areas.get(0).getPkValue());
        assertEquals(2, first.length);
        assertEquals("01-01-01", first[0].getString("billno"));
        assertEquals("K-Q1-01号柜", first[0].getString("eafc_shelf_name"));
        // 2 layers x 3 nodes x 5 boxes = 30; a new shelf has all of them idle.
        assertEquals(30, first[0].getInt("eafc_box_total"));
        assertEquals(30, first[0].getInt("eafc_box_idle"));
        // Node numbers add the layer and the node to the shelf number.
        List<String> numbers = Arrays.asList("01-01-01-1-1", "01-01-01-1-2", "01-01-01-1-3", "01-01-01-2-1",
                "01-01-01-2-2", "01-01-01-2-3");
        DynamicObject[] firstNodes = nodes(first[0]);
        for (int i = 0; i < firstNodes.length; i++) {
            assertEquals(numbers.get(i), firstNodes[i].getString("number"));
        }
        assertEquals("K-Q1-01号柜-第2层_第3节", firstNodes[5].getString("name"));
        assertEquals(5, firstNodes[5].getInt("eafc_box_total"));

        DynamicObject[] middle = shelves(areas.get(1).getPkValue());
        assertEquals(30, middle[0].getInt("eafc_box_total"));
        // Area 2 starts at shelf 03; as an end shelf it is single, so its sixth node is layer 2,
        // node 3.
        assertEquals("01-02-03-2-3", nodes(middle[0])[5].getString("number"));
        assertEquals("01-02-04", middle[1].getString("billno"));
        // A double-sided middle shelf has 12 nodes, so 60 boxes.
        assertEquals(60, middle[1].getInt("eafc_box_total"));
        DynamicObject[] middleNodes = nodes(middle[1]);
        assertEquals(12, middleNodes.length);
        // Double-sided nodes put the left or right code before the layer number.
        assertEquals("01-02-04-L1-1", middleNodes[0].getString("number"));
        assertEquals("01-02-04-R2-3", middleNodes[11].getString("number"));
        assertEquals("K-Q2-04号柜-R面第2层_第3节", middleNodes[11].getString("name"));

        DynamicObject[] last = shelves(areas.get(2).getPkValue());
        // The third area starts at 6, so its third shelf is "08".
        assertEquals("01-03-08", last[2].getString("billno"));
        assertEquals(6, nodes(last[2]).length);
    }

    @Test
    public void savingIsRefusedWhileShelfSettingsAreMissing() {
        newStore(2, 3);
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        // With no card filled, the store-level shelf tip comes first.
        save();
        fill(shelf, "1", "1", "2");
        // Preset radio "2" requires a width before the card can be saved.
        shelf.set("eafc_pre_box_radio", "2").click("eafc_save_shelf");
        assertEquals(Collections.singletonList("预设宽度不能为空"), shelf.tips());
        // A width of zero counts as missing, so the save reports the width tip.
        shelf.set("eafc_pre_width", BigDecimal.ONE).set("eafc_pre_width", new BigDecimal("0.0"));
        save();
        // Back to box counts, but 0 counts as missing.
        shelf.set("eafc_pre_box_radio", "1").set("eafc_box_num", 0);
        save();
        shelf.set("eafc_box_num", 5);
        // Card 0 is now complete, but card 1 has no settings, so the save still fails with the
        // last tip.
        save();
        assertEquals(Arrays.asList("库房【01】的密集架必填字段为空", "区域【01】的预设宽度为空", "区域【01】的装盒数为空",
                "找不到柜子设置信息"), wizard.tips());
        // None of the refused saves wrote a store.
        assertEquals(0, Driver.query("eafc_store_config_base").length);
        shelf.clickEntryRow("eafc_store_entity", 1);
        fill(shelf, "3", "1", "2");
        save();
        assertFalse(wizard.isOpen());
        // Two single-sided areas of 2 and 3 shelves give 5 shelves.
        assertEquals(5, Driver.query("eafc_shelf_config").length);
    }

    @Test
    public void savingAnEditedStoreRenamesAnAreaAndDeletesAnother() {
        // Store "05" has two unused areas, each with two shelves and one floor per shelf.
        DynamicObject store = StoreSettingListPluginTest.seedStore("05", "0", "0");
        Object gonePk = store.getDynamicObjectCollection("eafc_entryentity").get(1).getPkValue();
        list = Driver.openList("eafc_store_config_base", null, null);
        list.focusRow(store.getPkValue()).click("eafc_edit");
        wizard = list.child("eafc_store_config_process");
        page = wizard.child("eafc_sc_store");
        // A blank store name gives the first tip on save.
        page.set("name", "").set("eafc_area_name", 0, "甲");
        save();
        // A new area with no shelf settings gives the second tip; the saved areas alone need no
        // shelf step.
        page.set("name", "新").operate("newentry");
        page.set("eafc_area_name", 2, "N");
        save();
        assertEquals(Arrays.asList("库房必填字段为空，请先填入必填字段", "未设置密集架信息无法保存"), wizard.tips());
        page.focusEntryRow("eafc_entryentity", 2).operate("deleteentry");
        // Removes the new row, then the saved second area, whose pk is recorded for deletion.
        page.focusEntryRow("eafc_entryentity", 1).operate("deleteentry");
        save();

        assertFalse(wizard.isOpen());
        assertEquals(Collections.singletonList("保存成功"), list.successes());
        DynamicObject saved = Driver.load("eafc_store_config_base", store.getPkValue());
        assertEquals("新", saved.getString("name"));
        assertEquals(1, saved.getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals("甲", saved.getDynamicObjectCollection("eafc_entryentity").get(0).getString("eafc_area_name"));
        // The deleted area's shelves are removed on save.
        assertEquals(0, shelves(gonePk).length);
        DynamicObject[] kept = Driver.query("eafc_shelf_config");
        assertEquals(2, kept.length);
        // Shelf names are rebuilt from the new store name and area name.
        assertEquals("新-甲-01号柜", kept[0].getString("eafc_shelf_name"));
        // Only the kept area's two floors remain.
        assertEquals(2, Driver.query("eafc_floor_config_base").length);
    }

    @Test
    public void previousStepKeepsTheShelfSettings() {
        newStore(3, 2);
        wizard.click("eafc_next_step");
        fill(shelfPage(), "1", "1", "2");
        shelfPage().clickEntryRow("eafc_store_entity", 1);
        fill(shelfPage(), "4", "2", "2");
        // The page id of this shelf page, to compare after returning.
        String firstPage = shelfPage().pageId();
        // Back on the store page, next shows again and save hides.
        wizard.click("eafc_pre_step");
        assertTrue(wizard.visible("eafc_next_step"));
        assertFalse(wizard.visible("eafc_save"));
        wizard.click("eafc_next_step");
        View shelf = shelfPage();
        // Next step builds a new shelf page, yet the card settings entered before are still there.
        assertFalse(firstPage.equals(shelf.pageId()));
        assertEquals("01", shelf.get("eafc_start_no"));
        save();
        assertEquals(5, Driver.query("eafc_shelf_config").length);
        // Area 1 single sided, 3 shelves x 6 nodes; area 2 double sided, 2 shelves x 12 nodes.
        assertEquals(3 * 6 + 2 * 12, Driver.query("eafc_floor_config_base").length);
    }

    @Test
    public void closingAnUnsavedNewStoreAsksFirst() {
        newStore();
        // Closing an unsaved new store asks for confirmation first.
        wizard.close();
        assertEquals(Collections.singletonList("库房信息没有保存，是否确认退出"), wizard.confirms());
        // Answering no keeps the wizard open.
        wizard.answer(false);
        assertTrue(wizard.isOpen());
        wizard.close().answer(true);
        assertFalse(wizard.isOpen());
        assertTrue(list.successes().isEmpty());
        // Confirming closes the wizard without saving, so there is no success message and no
        // store.
        assertEquals(0, Driver.query("eafc_store_config_base").length);
    }
}
