/*
 * Exercises the stock-out application (fpy_storage_out) form: choosing boxes, volumes or files
 * through a chooser picked by carrier type, the rows that choice fills in, the checks on save and
 * submit, and the stock-out bill that audit writes. setUp resets the Driver, logs a seeded user in
 * and seeds two archive orgs. apply opens a new application with the carrier type and the first
 * org, both of which the chooser needs before it opens, and pick runs the open, select and confirm
 * round trip. Carrier 1 opens the box chooser, 2 the volume chooser and 3 the bill chooser.
 */
package kd.eafc.store.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.stub.Driver;
import kd.eafc.store.formplugin.manage.StorageChoiceListPlugin;

/** The out application form with its chooser, and its audit writing the stock-out bill. */
public class StorageOutApplyTest {
    /**
     * org is the application's org; otherOrg exists so tests can show that records and filter
     * items of another org are left out.
     */
    private DynamicObject user;
    private DynamicObject org;
    private DynamicObject otherOrg;

    @Before
    public void setUp() {
        Driver.reset();
        user = Driver.seed("bos_user", "name", "Zhang");
        Driver.login((Long) user.getPkValue(), 100L);
        org = Driver.seed("eafc_arc_org", "number", "O1", "name", "Org 1");
        otherOrg = Driver.seed("eafc_arc_org", "number", "O2", "name", "Org 2");
    }

    /**
     * Seeds a box of the given org with the given storage status; eafc_book 3 and eafc_billcount 7
     * are strings that the chooser turns into numeric row amounts.
     */
    private DynamicObject box(String num, Object orgId, String storageStatus) {
        return Driver.seed("eafc_voucher_soft_box", "eafc_box_num", num, "eafc_box_name", "Box " + num,
                "eafc_book", "3", "eafc_billcount", "7", "eafc_arcorg", orgId, "fpy_storage_status", storageStatus);
    }

    /** Opens a new application with carrier type and org set. */
    private Driver.View apply(String carrierType) {
        Driver.View form = Driver.open("fpy_storage_out");
        form.set("fpy_carrier_type", carrierType);
        form.set("eafc_arcorg", org.getPkValue());
        return form;
    }

    /**
     * Opens the chooser by its form id, selects the given keys and confirms; the final assertion
     * fails the test if confirm left the chooser open, as happens when nothing was selected.
     */
    private static void pick(Driver.View form, String chooserId, Object... pks) {
        form.click("fpy_choice");
        Driver.View chooser = form.child(chooserId);
        chooser.selectRows(pks);
        chooser.click("fpy_bar_confirm");
        assertFalse(chooser.isOpen());
    }

    @Test
    public void choiceListsInStockRecordsOfTheOrgAndAddsEachOnce() {
        DynamicObject floor = Driver.seed("eafc_floor_config_base");
        // This box is seeded without a storage status yet is listed, while B2 with status 2 and B3
        // of the other org are not.
        DynamicObject in = Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "B9", "eafc_box_name", "Box B9",
                "eafc_book", "3", "eafc_billcount", "7", "eafc_arcorg", org.getPkValue(),
                "eafc_shelf_location_obj", floor.getPkValue());
        box("B2", org.getPkValue(), "2");
        box("B3", otherOrg.getPkValue(), "1");
        Driver.View form = apply("1");
        // billno is generated as CKSQ_ plus twelve digits and copied into fpy_store_out_no.
        assertTrue(String.valueOf(form.get("billno")).matches("CKSQ_\\d{12}"));
        assertEquals(form.get("billno"), form.get("fpy_store_out_no"));

        form.click("fpy_choice");
        Driver.View chooser = form.child("fpy_storage_choice_box");
        assertEquals(Collections.singletonList(in.getPkValue()), chooser.rows());
        chooser.selectRows(in.getPkValue()).click("fpy_bar_confirm");
        assertFalse(chooser.isOpen());
        assertEquals(1, form.rowCount("entryentity"));
        assertEquals("B9", form.get("fpy_box_no", 0));
        assertEquals("Box B9", form.get("fpy_box_name", 0));
        // eafc_book and eafc_billcount, seeded as the strings 3 and 7, arrive as the integers 3
        // and 7 in fpy_volume_amount and fpy_bill_amount.
        assertEquals(3, form.get("fpy_volume_amount", 0));
        assertEquals(7, form.get("fpy_bill_amount", 0));
        assertEquals(in.getPkValue(), form.get("fpy_related_id", 0));
        assertEquals(floor.getPkValue(), ((DynamicObject) form.get("fpy_shelf_location_obj", 0)).getPkValue());

        // Choosing the same box again adds no row, so the count stays at 1.
        pick(form, "fpy_storage_choice_box", in.getPkValue());
        assertEquals(1, form.rowCount("entryentity"));
    }

    @Test
    public void choiceNeedsCarrierAndOrgAndConfirmNeedsASelection() {
        Driver.View form = Driver.open("fpy_storage_out");
        form.click("fpy_choice");
        // The carrier type is checked first; once it is set, the org check gives the second tip,
        // and in neither case is a chooser opened.
        assertEquals(Collections.singletonList("请先选择载体形态"), form.tips());
        form.set("fpy_carrier_type", "1");
        form.click("fpy_choice");
        assertEquals("请先选择归档组织", form.tips().get(1));
        assertTrue(form.opened().isEmpty());

        form.set("eafc_arcorg", org.getPkValue());
        form.click("fpy_choice");
        Driver.View chooser = form.child("fpy_storage_choice_box");
        // Confirming with nothing selected tips inside the chooser, keeps it open and adds no
        // rows.
        chooser.click("fpy_bar_confirm");
        assertEquals(Collections.singletonList("请选择要出库的数据"), chooser.tips());
        assertTrue(chooser.isOpen());
        assertEquals(0, form.rowCount("entryentity"));
    }

    /** The chooser's filter panel default and org picker follow the application's org. */
    @Test
    public void chooserPanelAndOrgPickerKeepToTheApplicationOrg() {
        Driver.View form = apply("1");
        form.click("fpy_choice");
        Driver.View chooser = form.child("fpy_storage_choice_box");
        StorageChoiceListPlugin plugin = null;
        // The chooser's plug-in is found among its view's plug-ins so that its filter events can
        // be called directly with hand-built arguments.
        for (IFormPlugin p : chooser.view().getPlugins()) {
            if (p instanceof StorageChoiceListPlugin) {
                plugin = (StorageChoiceListPlugin) p;
            }
        }
        // A filter column over eafc_arcorg.id with one combo item per org, each item's value being
        // that org's key as a string.
        CommonFilterColumn column = new CommonFilterColumn("eafc_arcorg.id");
        for (DynamicObject o : new DynamicObject[] {org, otherOrg}) {
            column.getComboItems().add(new ComboItem(new LocaleString("o"), String.valueOf(o.getPkValue())));
        }
        plugin.filterContainerInit(new FilterContainerInitArgs(chooser.view(),
                new ArrayList<FilterColumn>(Arrays.asList(column))));
        // filterContainerInit sets the default to the application's org and drops otherOrg's item,
        // leaving one.
        assertEquals(String.valueOf(org.getPkValue()), column.getDefaultValue());
        assertEquals(1, column.getComboItems().size());
        assertEquals(String.valueOf(org.getPkValue()), column.getComboItems().get(0).getValue());

        // The org picker gets one QFilter which, run against eafc_arc_org, matches only the
        // application's org.
        BeforeFilterF7SelectEvent picker = new BeforeFilterF7SelectEvent(chooser.view(), "eafc_arc_org");
        plugin.filterContainerBeforeF7Select(picker);
        assertEquals(1, picker.getQfilters().size());
        assertEquals(1, Driver.query("eafc_arc_org", picker.getQfilters().get(0)).length);
        assertEquals(org.getPkValue(), Driver.query("eafc_arc_org", picker.getQfilters().get(0))[0].getPkValue());
    }

    @Test
    public void volumeAndFileRowsAndTheirArchiveNumberLinks() {
        DynamicObject box = box("B1", org.getPkValue(), "1");
        DynamicObject bb = Driver.seed("bos_assistantdata_detail", "number", "BB");
        // The volume's file count, box and assistant-data entry feed the row and the tree-form
        // parameters checked below.
        DynamicObject volume = Driver.seed("eafc_volume", "eafc_archivenum", "A-1", "eafc_volume_name", "Vol 1",
                "eafc_filecount", 4, "eafc_box", box.getPkValue(), "eafc_boxnumber", "B1",
                "eafc_arcorg", org.getPkValue(), "eafc_eafc_basedatafield", bb.getPkValue());
        Driver.View form = apply("2");
        pick(form, "fpy_storage_choice_volume", volume.getPkValue());
        assertEquals("A-1", form.get("fpy_archivenum", 0));
        assertEquals("Vol 1", form.get("fpy_volume_name", 0));
        // fpy_bill_amount comes from the volume's eafc_filecount 4, and the box name is read from
        // the linked box.
        assertEquals(4, form.get("fpy_bill_amount", 0));
        assertEquals("Box B1", form.get("fpy_box_name", 0));
        assertEquals("B1", form.get("fpy_box_no", 0));
        form.clickEntryHyperlink("entryentity", "fpy_archivenum", 0);
        Driver.View tree = form.child("eafc_voucher_tree_dyform");
        // The archive-number link opens the voucher tree form with the form type TYPE_ plus the
        // assistant-data number BB, and with the volume key in a one-element list.
        assertEquals("TYPE_BB", tree.view().getFormShowParameter().getCustomParam("PARAMS_INPUT_FORMTYPE"));
        assertEquals(Collections.singletonList(volume.getPkValue()),
                tree.view().getFormShowParameter().getCustomParam("PARAMS_VOLUMEIDS"));

        DynamicObject pz = Driver.seed("eafc_business_type", "number", "PZ");
        DynamicObject fp = Driver.seed("eafc_business_type", "number", "FP");
        // The voucher file (business PZ) has a box; the invoice file (business FP) has none.
        DynamicObject voucher = Driver.seed("eafc_base_bill", "eafc_archivenum", "F-1", "eafc_file_sign", "S1",
                "eafc_box", box.getPkValue(), "eafc_box_no", "B1", "eafc_arcorg", org.getPkValue(),
                "eafc_business", pz.getPkValue());
        DynamicObject invoice = Driver.seed("eafc_base_bill", "eafc_archivenum", "F-2",
                "eafc_arcorg", org.getPkValue(), "eafc_business", fp.getPkValue());
        // Switching to carrier 3 clears the volume row, so the pick below leaves exactly two rows.
        form.set("fpy_carrier_type", "3");
        pick(form, "fpy_storage_choice_bill", voucher.getPkValue(), invoice.getPkValue());
        assertEquals(2, form.rowCount("entryentity"));
        // The order of the two picked rows is not fixed, so v finds the voucher's index and 1 - v
        // the invoice's.
        int v = voucher.getPkValue().equals(form.get("fpy_related_id", 0)) ? 0 : 1;
        assertEquals("F-1", form.get("fpy_archivenum", v));
        assertEquals("S1", form.get("fpy_file_sign", v));
        assertEquals("Box B1", form.get("fpy_box_name", v));
        // The invoice has no box, so its box name stays null.
        assertNull(form.get("fpy_box_name", 1 - v));
        // The link opens eafc_voucher for the PZ file and eafc_base_bill for the FP file, each
        // showing the clicked record's key.
        form.clickEntryHyperlink("entryentity", "fpy_archivenum", v);
        assertEquals(voucher.getPkValue(), ((BillShowParameter) form.child("eafc_voucher").view()
                .getFormShowParameter()).getPkId());
        form.clickEntryHyperlink("entryentity", "fpy_archivenum", 1 - v);
        assertEquals(invoice.getPkValue(), ((BillShowParameter) form.child("eafc_base_bill").view()
                .getFormShowParameter()).getPkId());
    }

    @Test
    public void changingCarrierOrOrgClearsTheRows() {
        DynamicObject b = box("B1", org.getPkValue(), "1");
        Driver.View form = apply("1");
        pick(form, "fpy_storage_choice_box", b.getPkValue());
        // Setting the carrier type or the org to a new value empties the rows; the box is picked
        // again in between so the org change has a row to clear.
        form.set("fpy_carrier_type", "2");
        assertEquals(0, form.rowCount("entryentity"));
        form.set("fpy_carrier_type", "1");
        pick(form, "fpy_storage_choice_box", b.getPkValue());
        form.set("eafc_arcorg", otherOrg.getPkValue());
        assertEquals(0, form.rowCount("entryentity"));
    }

    @Test
    public void saveAndSubmitNeedGiveBackDateAndRows() {
        DynamicObject b1 = box("B1", org.getPkValue(), "1");
        DynamicObject b2 = box("B2", org.getPkValue(), "1");
        Driver.View form = apply("1");
        // Save with no rows is refused.
        form.operate("save");
        assertEquals(Collections.singletonList("请选择出库明细"), form.errors());
        pick(form, "fpy_storage_choice_box", b1.getPkValue(), b2.getPkValue());
        form.set("fpy_giveback", "1");
        form.operate("submit");
        // errors() keeps the earlier no-rows error at index 0, so the missing give-back date error
        // is at index 1, and nothing is stored.
        assertEquals("选择需归还时，归还到期日期不能为空", form.errors().get(1));
        assertEquals(0, Driver.query("fpy_storage_out").length);

        form.set("fpy_giveback_date", new Date());
        // With a date set, submit saves as well: one application with billstatus 2 and
        // fpy_store_amount counting the two rows.
        assertTrue(form.operate("submit").isSuccess());
        DynamicObject saved = Driver.query("fpy_storage_out")[0];
        assertEquals("2", saved.getString("billstatus"));
        assertEquals(2, saved.getInt("fpy_store_amount"));
    }

    @Test
    public void auditWritesTheStockOutBill() {
        DynamicObject floor = Driver.seed("eafc_floor_config_base");
        // eafc_book 2 and eafc_billcount 5 differ from the box helper's values, so the copied row
        // amounts show where they came from.
        DynamicObject b = Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "B1", "eafc_box_name", "Box B1",
                "eafc_book", "2", "eafc_billcount", "5", "eafc_arcorg", org.getPkValue(),
                "eafc_shelf_location_obj", floor.getPkValue());
        Driver.View form = apply("1");
        pick(form, "fpy_storage_choice_box", b.getPkValue());
        Date due = new Date();
        form.set("fpy_store_type", "2").set("fpy_store_reason", "tax audit").set("fpy_manuscript", "2")
                .set("fpy_giveback", "1").set("fpy_giveback_date", due);
        assertTrue(form.operate("submit").isSuccess());
        // Submit alone writes no stock-out bill; only audit does, and audit moves the application
        // to billstatus 3.
        assertEquals(0, Driver.query("fpy_storage_manage").length);
        assertTrue(form.operate("audit").isSuccess());
        assertEquals("3", Driver.load("fpy_storage_out", form.model().getDataEntity().getPkValue())
                .getString("billstatus"));

        DynamicObject[] bills = Driver.query("fpy_storage_manage");
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals("1", bill.getString("billstatus"));
        assertTrue(bill.getString("billno").startsWith("CK_"));
        // The bill's apply number is the application's billno, and the applicant and org come from
        // the logged-in user and the form.
        assertEquals(form.get("billno"), bill.getString("fpy_apply_no"));
        assertEquals(user.getPkValue(), bill.getDynamicObject("fpy_applicant").getPkValue());
        assertEquals(org.getPkValue(), bill.getDynamicObject("eafc_arcorg").getPkValue());
        assertEquals("2", bill.getString("fpy_store_type"));
        assertEquals("tax audit", bill.getString("fpy_store_reason"));
        assertEquals("1", bill.getString("fpy_carrier_type"));
        assertEquals("2", bill.getString("fpy_manuscript"));
        assertEquals("1", bill.getString("fpy_giveback"));
        assertEquals(due, bill.getDate("fpy_giveback_date"));
        // One row gives a total of 1; the row keeps box number, amounts, related key and shelf
        // location, and starts marked with flag 1.
        assertEquals(1, bill.getInt("fpy_total_amount"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("B1", row.getString("fpy_box_no"));
        assertEquals(2, row.getInt("fpy_volume_amount"));
        assertEquals(5, row.getInt("fpy_bill_amount"));
        assertEquals(b.getPkValue(), row.getLong("fpy_related_id"));
        assertEquals(floor.getPkValue(), row.getDynamicObject("fpy_shelf_location_obj").getPkValue());
        assertEquals("1", row.getString("fpy_storage_out_flag"));
    }
}
