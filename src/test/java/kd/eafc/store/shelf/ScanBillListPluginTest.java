/*
 * Checks the scan bill list plug-in: setUp seeds a default category scheme, a voucher with its
 * linked invoice, bank receipt, lists and list invoice, and three soft boxes, then a scan box form
 * scans the voucher into a scan row. The licence refuses the child list view, but its plug-in
 * still receives clicks, so the tests drive it on that refused view. They check the ids handed to
 * the box edit form, the tips for boxed or empty selections, and the filters the list sets.
 * Driver.reset runs before each test, so no seeded rows carry over between tests.
 */
package kd.eafc.store.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/**
 * The scan bill list (ScanBillListPlugin). The licence refuses the list, so its plug-in is driven on the
 * list view the scan box form opened and the refusal stopped.
 */
public class ScanBillListPluginTest {
    /**
     * Maps each business type number to the primary key seeded in setUp; the category rows, bills
     * and boxes all refer to types through it.
     */
    private final Map<String, Long> bus = new HashMap<>();
    private DynamicObject voucher, invoice, list, listInvoice, box;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 1L);
        DynamicObject scheme = new DynamicObject(EntityMetadataCache.getDataEntityType("eafc_category_scheme"));
        scheme.set("eafc_is_default", true);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("eafc_entryentity");
        // Each of the four types gets one scheme row, and only HD is marked to be boxed alone.
        // This is why the bank receipt linked to the voucher never appears in baseBillIds.
        for (String n : new String[] {"PZ", "FP", "HD", "DY"}) {
            bus.put(n, (Long) Driver.seed("eafc_business_type", "number", n).getPkValue());
            DynamicObject row = rows.addNew();
            row.set("eafc_category", bus.get(n));
            row.set("eafc_is_alone_box", "HD".equals(n));
        }
        Store.save(scheme);
        DynamicObject org = Driver.seed("bos_org", "number", "O1");
        // The voucher has status "4", org O1, file code F1 (which appears in the already-boxed
        // tip) and an archive year, which decides which PZ box the appoint list offers.
        voucher = Driver.seed("eafc_base_bill", "eafc_business", bus.get("PZ"), "eafc_billno", "PZ-1",
                "eafc_data_stauts", "4", "org", org.getPkValue(), "eafc_file_code", "F1",
                "eafc_arc_year", new java.util.Date(1718000000000L));
        invoice = Driver.seed("eafc_invoice", "eafc_data_stauts", "4");
        DynamicObject receipt = Driver.seed("eafc_base_bill", "eafc_data_stauts", "4");
        // Only this list, with status "5" and no box, should reach the box form; boxedList (box 7)
        // and draftList (status "1") are linked to the voucher too but must be left out.
        list = Driver.seed("eafc_base_bill", "eafc_data_stauts", "5");
        DynamicObject boxedList = Driver.seed("eafc_base_bill", "eafc_data_stauts", "5", "eafc_box", 7L);
        DynamicObject draftList = Driver.seed("eafc_base_bill", "eafc_data_stauts", "1");
        listInvoice = Driver.seed("eafc_invoice", "eafc_data_stauts", "5");
        // The invoice linked to the voucher, together with listInvoice linked to list further
        // down, gives the expected invoiceIds of [invoice, listInvoice].
        Driver.seed("eafc_voucher_invoice", "eafc_voucherid", voucher.getPkValue(), "eafc_invoiceid", invoice.getPkValue());
        Driver.seed("eafc_voucher_bank_receipt", "eafc_voucherid", voucher.getPkValue(),
                "eafc_bankreceiptid", receipt.getPkValue());
        for (DynamicObject l : new DynamicObject[] {list, boxedList, draftList}) {
            Driver.seed("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", l.getPkValue());
        }
        Driver.seed("eafc_bill_invoice", "eafc_billid", list.getPkValue(), "eafc_invoiceid", listInvoice.getPkValue());
        // Three boxes are seeded: a PZ box for O1 in "2024", a PZ box for "2023", and a DY box
        // with no year; the appoint list is expected to show only the first.
        box = Driver.seed("eafc_voucher_soft_box", "eafc_business", bus.get("PZ"), "eafc_org", org.getPkValue(),
                "eafc_year", "2024");
        Driver.seed("eafc_voucher_soft_box", "eafc_business", bus.get("PZ"), "eafc_org", org.getPkValue(),
                "eafc_year", "2023");
        Driver.seed("eafc_voucher_soft_box", "eafc_business", bus.get("DY"), "eafc_org", org.getPkValue());
    }

    /** The scan list of a scan box form that scanned the voucher, with its scan row selected. */
    private Driver.View scannedList() {
        Driver.View scanBox = Driver.open("fpy_scan_box");
        scanBox.search("fpy_searchap", "PZ-1");
        Driver.View scanList = scanBox.child("fpy_scan_bill");
        // The search adds exactly one scan row, and setUp seeds none, so index 0 of an unfiltered
        // query is the voucher's row.
        return scanList.selectRows(Driver.query("fpy_scan_bill")[0].getPkValue());
    }

    /**
     * The ids are in a fixed order: the voucher before its list, and the voucher's invoice before
     * the list's invoice.
     */
    private void assertBoxParams(FormShowParameter p) {
        assertEquals(List.of(voucher.getPkValue(), list.getPkValue()), p.getCustomParam("baseBillIds"));
        assertEquals(List.of(invoice.getPkValue(), listInvoice.getPkValue()), p.getCustomParam("invoiceIds"));
        assertEquals(Boolean.TRUE, p.getCustomParam("isScan"));
    }

    @Test
    public void newAndSpecifiedBoxGetTheSelectedAndRelatedIds() {
        Driver.View scanList = scannedList();
        // The refusal leaves the view closed with the licence error, yet the button clicks below
        // still run the plug-in's handlers.
        assertFalse(scanList.isOpen());
        assertEquals(List.of("No licence for product eafc."), scanList.errors());
        // Bank receipts are boxed alone; the boxed and the draft list are left out; only boxes of the archive year.
        scanList.click("fpy_on_box");
        Driver.View newBox = scanList.child("eafc_voucher_box_edit");
        assertTrue(newBox.isOpen());
        assertBoxParams(newBox.view().getFormShowParameter());
        scanList.click("fpy_appoint_box");
        Driver.View boxes = scanList.child("eafc_voucher_box_edit");
        assertBoxParams(boxes.view().getFormShowParameter());
        // The 2023 box and the DY box are filtered out, so only the box of the voucher's year and
        // business remains.
        assertEquals(List.of(box.getPkValue()), boxes.rows());
    }

    /** A boxed or draft list linked to both selected vouchers is still left out. */
    @Test
    public void aListTwoSelectedVouchersShareIsLeftOutWhenBoxedOrDraft() {
        // voucher2 is a second PZ voucher. The query matches status "1" or box 7, so it finds
        // draftList and boxedList, and links both to voucher2 as well.
        DynamicObject voucher2 = Driver.seed("eafc_base_bill", "eafc_business", bus.get("PZ"), "eafc_billno", "PZ-2",
                "eafc_data_stauts", "4", "eafc_file_code", "F2");
        for (DynamicObject l : Driver.query("eafc_base_bill", new QFilter("eafc_data_stauts", "=", "1").or("eafc_box", "=", 7L))) {
            Driver.seed("eafc_voucher_bill", "eafc_voucherid", voucher2.getPkValue(), "eafc_billid", l.getPkValue());
        }
        Driver.View scanBox = Driver.open("fpy_scan_box");
        scanBox.search("fpy_searchap", "PZ-1").search("fpy_searchap", "PZ-2");
        Driver.View scanList = scanBox.child("fpy_scan_bill");
        // Each search adds one scan row, so the two rows selected here are the two vouchers.
        scanList.selectRows(Driver.query("fpy_scan_bill")[0].getPkValue(), Driver.query("fpy_scan_bill")[1].getPkValue());
        scanList.click("fpy_on_box");
        // The shared boxed and draft lists still do not appear, and list is linked only to the
        // first voucher, so it appears once.
        assertEquals(List.of(voucher.getPkValue(), voucher2.getPkValue(), list.getPkValue()),
                scanList.child("eafc_voucher_box_edit").view().getFormShowParameter().getCustomParam("baseBillIds"));
    }

    @Test
    public void boxedOrMissingSelectionsAreRefused() {
        Driver.View scanList = scannedList();
        // The voucher is boxed after it was scanned, so the appoint click meets a boxed bill and
        // tips with its file code F1.
        DynamicObject boxed = Driver.load("eafc_base_bill", voucher.getPkValue());
        boxed.set("eafc_box", 9L);
        Store.save(boxed);
        scanList.click("fpy_appoint_box");
        // Calling selectRows with no ids clears the selection, so the new-box click finds no data
        // and gives the second tip.
        scanList.selectRows().click("fpy_on_box");
        assertEquals(List.of("文件编号为[F1]的档案已装盒，请不要重复装盒", "数据不存在，请重新选择"), scanList.tips());
        // Neither refusal opens the box edit form.
        assertNull(scanList.child("eafc_voucher_box_edit"));
    }

    @Test
    public void listShowsOnlyValidUnboxedRowsOfAnyOrg() {
        // Three scan rows are seeded: valid and unboxed (expected), valid but boxed, and status
        // "0"; only the first should pass the list's custom filters.
        DynamicObject shown = Driver.seed("fpy_scan_bill", "fpy_data_status", "4");
        Driver.seed("fpy_scan_bill", "fpy_data_status", "4", "fpy_box", 3L);
        Driver.seed("fpy_scan_bill", "fpy_data_status", "0");
        Driver.View scanList = Driver.open("fpy_scan_box").child("fpy_scan_bill");
        SetFilterEvent evt = new SetFilterEvent(scanList.view());
        // A main-org filter on org 1 is set before firing, so the null asserted below shows that
        // the plug-in removes it and rows of any org pass.
        evt.setMainOrgQFilter(new QFilter("org", "=", 1L));
        scanList.view().fire(p -> ((AbstractListPlugin) p).setFilter(evt));
        assertNull(evt.getMainOrgQFilter());
        // Applying only the custom filters to every scan row leaves just the shown row.
        DynamicObject[] rows = Driver.query("fpy_scan_bill", evt.getCustomQFilters().toArray(new QFilter[0]));
        assertEquals(1, rows.length);
        assertEquals(shown.getPkValue(), rows[0].getPkValue());
    }
}
