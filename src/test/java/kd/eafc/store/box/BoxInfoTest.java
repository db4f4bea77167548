/*
 * Drives the box info form through the box management list, using the stub driver with a default
 * category scheme that sets one business type to paper mode "1" and another to mode "2". Each test
 * opens the form from the box number link, then checks which child list pages it opens, whose rows
 * they hold, which fields are visible or enabled, and what a save stores. The first test covers an
 * editable volume-mode box, including refresh. The second covers a shelved file-mode box and then
 * an out box, and checks that both refuse a save and leave the stored year unchanged.
 */
package kd.eafc.store.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** The box info form (ArchiveBoxInfoPlugin) opened from the box number link. */
public class BoxInfoTest {
    private static final String BOX = "eafc_voucher_soft_box";
    /**
     * The seven text fields a save writes back; together with eafc_book_type they make the eight
     * that the first test counts.
     */
    private static final String[] EDITABLE = {"eafc_year", "eafc_month", "eafc_billnumrange", "eafc_daterange_s",
        "eafc_daterange_e", "eafc_boxwidth", "eafc_pagecount"};

    private Object volumeBox;
    private Object fileBox;
    private Object bookType;
    private Driver.View list;

    /** PZ in volume mode, DY in file mode; a new PZ box and a shelved DY box. */
    @Before
    public void seed() {
        Driver.reset();
        Driver.login(1L, 100L);
        DynamicObject scheme = Driver.seed("eafc_category_scheme", "number", "S", "eafc_is_default", true);
        Object pz = Driver.seed("eafc_business_type", "number", "PZ", "name", "Voucher").getPkValue();
        Object dy = Driver.seed("eafc_business_type", "number", "DY", "name", "List").getPkValue();
        // The scheme rows are added after seeding, so they reach the store only through the
        // Store.save below.
        DynamicObject row = scheme.getDynamicObjectCollection("eafc_entryentity").addNew();
        row.set("eafc_category", pz);
        row.set("eafc_paper_manage_mode", "1");
        row = scheme.getDynamicObjectCollection("eafc_entryentity").addNew();
        row.set("eafc_category", dy);
        row.set("eafc_paper_manage_mode", "2");
        Store.save(scheme);
        // The creator's name, Li, is what the form shows as eafc_box_user.
        Object user = Driver.seed("bos_user", "number", "u1", "name", "Li").getPkValue();
        bookType = Driver.seed("eafc_book_type", "number", "T1", "name", "Type").getPkValue();
        volumeBox = Driver.seed(BOX, "eafc_box_num", "P1", "eafc_box_name", "Vouchers", "eafc_business", pz,
                "eafc_year", "2024", "creator", user).getPkValue();
        // Box status "1" makes D1 a shelved box, which is the locked case in the second test.
        fileBox = Driver.seed(BOX, "eafc_box_num", "D1", "eafc_business", dy, "eafc_box_status", "1",
                "eafc_year", "2023").getPkValue();
        list = Driver.openList("eafc_archive_box_manage", null, null);
    }

    private Driver.View openInfo(Object box) {
        // The info form opens as a child page of the list, the same path a user's click takes.
        list.clickHyperlink("eafc_box_num", box);
        return list.child("eafc_archive_box_info");
    }

    /** Volume mode: the box is shown, the volume lists open, the eight editable fields are saved, refresh reloads. */
    @Test
    public void infoShowsBoxAndSavesEditableFields() {
        Object volume = Driver.seed("eafc_volume", "eafc_box", volumeBox).getPkValue();
        // A volume and a file are also seeded in the other box, so the single-row checks prove
        // that the lists filter by box.
        Driver.seed("eafc_volume", "eafc_box", fileBox);
        Object inVolume = Driver.seed("eafc_base_bill", "eafc_box", volumeBox).getPkValue();
        Driver.seed("eafc_base_bill", "eafc_box", fileBox);
        Driver.View info = openInfo(volumeBox);
        assertEquals("P1", info.get("eafc_box_num"));
        assertEquals("2024", info.get("eafc_year"));
        assertEquals("Li", info.get("eafc_box_user"));
        Driver.View volumes = info.child("eafc_volume_layou_str");
        assertEquals(String.valueOf(volumeBox), volumes.view().getFormShowParameter().getCustomParam("archiveBoxId"));
        assertEquals("VolumeListMode", volumes.view().getFormShowParameter().getCustomParam("menu"));
        assertEquals(Collections.singletonList(volume), volumes.rows());
        assertEquals(Collections.singletonList(inVolume), info.child("eafc_cataloguefil_str").rows());
        // A volume-mode box opens two child pages, the volume list and the file list, while a
        // file-mode box opens only one.
        assertEquals(2, info.opened().size());
        assertFalse(info.visible("eafc_billcount"));
        assertTrue(info.enabled("eafc_year"));

        for (String key : EDITABLE) {
            info.set(key, "9");
        }
        // The box name is changed too, but the stored name is expected to stay "Vouchers", so the
        // save does not write it.
        info.set("eafc_book_type", bookType).set("eafc_box_name", "Renamed").click("save");
        assertEquals(Collections.singletonList("保存成功"), info.successes());
        DynamicObject stored = Driver.load(BOX, volumeBox);
        for (String key : EDITABLE) {
            assertEquals(key, "9", stored.getString(key));
        }
        assertEquals(bookType, stored.getDynamicObject("eafc_book_type").getPkValue());
        assertEquals("Vouchers", stored.getString("eafc_box_name"));

        // Refresh drops the unsaved 1999 and reloads the saved 9.
        info.set("eafc_year", "1999").click("refresh");
        assertEquals("9", info.get("eafc_year"));
    }

    /** File mode: the file list opens; a shelved or out box is locked and its save refused. */
    @Test
    public void fileModeAndLockedBoxesRefuseSave() {
        Object file = Driver.seed("eafc_base_bill", "eafc_box", fileBox).getPkValue();
        Driver.seed("eafc_base_bill", "eafc_box", volumeBox);
        Driver.View info = openInfo(fileBox);
        Driver.View files = info.child("eafc_file_search_str");
        assertEquals("FileListMode", files.view().getFormShowParameter().getCustomParam("menu"));
        assertEquals(Collections.singletonList(file), files.rows());
        assertEquals(1, info.opened().size());
        assertFalse(info.visible("eafc_volume_layout") || info.visible("eafc_book"));
        assertFalse(info.enabled("eafc_year"));
        info.set("eafc_year", "2025").click("save");
        assertEquals(Collections.singletonList("已上架和出库的盒子不允许修改"), info.tips());
        assertEquals("2023", Driver.load(BOX, fileBox).getString("eafc_year"));

        // Storage status "2" locks a box that was editable before; the form is reopened so that it
        // reads the new status.
        DynamicObject out = Driver.load(BOX, volumeBox);
        out.set("fpy_storage_status", "2");
        Store.save(out);
        info = openInfo(volumeBox);
        assertFalse(info.enabled("eafc_year"));
        info.set("eafc_year", "2025").click("save");
        assertEquals(Collections.singletonList("已上架和出库的盒子不允许修改"), info.tips());
        assertEquals("2024", Driver.load(BOX, volumeBox).getString("eafc_year"));
    }
}
