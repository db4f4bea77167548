/*
 * Checks the scan box form. A search finds an eligible base bill by bill number or scan number,
 * writes a scan row tagged with the form's page id, and sets the bill's entity status. The child
 * scan list is filtered to that page id, and closing the form deletes that page's rows. Further
 * tests show that boxed or invalid bills are refused, that a rescan moves a row to the new page,
 * and that an org grant limits which bills are found.
 */
package kd.eafc.store.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;

/** The scan box form (ScanBoxFormPlugin). */
public class ScanBoxFormPluginTest {
    /**
     * bill has status "4", sits in org and is linked to a voucher; other has status "5" and no
     * links, and is found only by its scan number or bill number.
     */
    private DynamicObject org, bill, other;

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 1L);
        org = Driver.seed("eafc_arc_org", "number", "O1", "name", "Org 1");
        // The scan row joins the linked voucher's archive number, and its type plus number, each
        // followed by a semicolon, giving "A-001;" and "记12;".
        DynamicObject voucher = Driver.seed("eafc_base_bill", "eafc_archivenum", "A-001",
                "eafc_voucher_type", "记", "eafc_vouchernum", "12");
        bill = Driver.seed("eafc_base_bill", "eafc_billno", "BN1", "eafc_scanbillno", "SC1", "eafc_data_stauts", "4",
                "eafc_arcorg", org.getPkValue(), "eafc_billname", "报销单", "eafc_amount", new BigDecimal("12.50"));
        other = Driver.seed("eafc_base_bill", "eafc_billno", "BN2", "eafc_scanbillno", "SC2", "eafc_data_stauts", "5");
        Driver.seed("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", bill.getPkValue());
    }

    /**
     * Counts only the given page's rows, so rows of other pages, such as the "another-page" seed,
     * are never included.
     */
    private static DynamicObject[] rowsOf(String pageId) {
        return Driver.query("fpy_scan_bill", new QFilter("fpy_page_id", "=", pageId));
    }

    @Test
    public void scannedNumbersAddRowsOfThisPageAndClosingDeletesThem() {
        // This row belongs to another page; it must survive the close, which is why one scan row
        // is still left at the end.
        Driver.seed("fpy_scan_bill", "fpy_page_id", "another-page");
        Driver.View v = Driver.open("fpy_scan_box");
        v.search("fpy_searchap", "BN1");
        DynamicObject[] rows = rowsOf(v.pageId());
        assertEquals(1, rows.length);
        DynamicObject row = rows[0];
        assertEquals(bill.getPkValue(), row.get("fpy_bill_id"));
        assertEquals("BN1", row.getString("billno"));
        assertEquals("SC1", row.getString("fpy_scanbillno"));
        assertEquals("4", row.getString("fpy_data_status"));
        // compareTo is used so that a stored value with a different scale still counts as equal;
        // BigDecimal.equals would also compare the scale.
        assertEquals(0, new BigDecimal("12.50").compareTo(row.getBigDecimal("fpy_amount")));
        assertEquals(org.getPkValue(), row.getDynamicObject("eafc_arcorg").getPkValue());
        assertEquals("A-001;", row.getString("fpy_relate_archivenum"));
        assertEquals("记12;", row.getString("fpy_relate_voucherno"));
        // Scanning also writes "2" into the bill's eafc_entity_status.
        assertEquals("2", Driver.load("eafc_base_bill", bill.getPkValue()).getString("eafc_entity_status"));
        // The scan list is shown filtered to this page (the licence then refuses it).
        Driver.View list = v.child("fpy_scan_bill");
        assertEquals(new QFilter("fpy_page_id", "=", v.pageId()).toString(),
                ((ListShowParameter) list.view().getFormShowParameter()).getListFilterParameter().getFilter().toString());
        assertFalse(list.isOpen());
        // A scan number finds its bill too; an unknown number only gives the tip.
        v.search("fpy_searchap", "SC2");
        v.search("fpy_searchap", "NOPE");
        assertEquals(2, rowsOf(v.pageId()).length);
        assertEquals(List.of("未获取到数据"), v.tips());
        v.close();
        assertEquals(0, rowsOf(v.pageId()).length);
        assertEquals(1, Driver.query("fpy_scan_bill").length);
    }

    @Test
    public void onlyValidUnboxedBillsAreFoundAndARescanReusesItsRow() {
        // The boxed bill (box 5) and the status-"0" bill are both refused, each with a tip and
        // without a scan row.
        DynamicObject boxed = Driver.seed("eafc_base_bill", "eafc_billno", "BX", "eafc_data_stauts", "4", "eafc_box", 5L);
        Driver.seed("eafc_base_bill", "eafc_billno", "BAD", "eafc_data_stauts", "0");
        Driver.View first = Driver.open("fpy_scan_box");
        first.search("fpy_searchap", "BX").search("fpy_searchap", "BAD");
        assertEquals(2, first.tips().size());
        assertEquals(0, rowsOf(first.pageId()).length);
        // A refused bill does not get the entity status that a found bill gets.
        assertEquals("", Driver.load("eafc_base_bill", boxed.getPkValue()).getString("eafc_entity_status"));
        // Scanned on one page, then on another: the row moves to the second page.
        first.search("fpy_searchap", "BN2");
        Driver.View second = Driver.open("fpy_scan_box");
        second.search("fpy_searchap", "BN2");
        assertEquals(0, rowsOf(first.pageId()).length);
        assertEquals(1, rowsOf(second.pageId()).length);
        assertEquals(1, Driver.query("fpy_scan_bill", new QFilter("fpy_bill_id", "=", other.getPkValue())).length);
    }

    @Test
    public void aUserGrantedOneOrgFindsOnlyThatOrgsBills() {
        DynamicObject orgB = Driver.seed("eafc_arc_org", "number", "O2");
        Driver.seed("eafc_base_bill", "eafc_billno", "BNB", "eafc_data_stauts", "4", "eafc_arcorg", orgB.getPkValue());
        // The grant gives user 1 only org on fpy_scan_box, so BNB in orgB is not found, while BN1
        // in org is.
        Driver.seed("stub_perm_grant", "user", 1L, "org", org.getPkValue(), "entity", "fpy_scan_box",
                "permitem", "47150e89000000ac");
        Driver.View v = Driver.open("fpy_scan_box").search("fpy_searchap", "BNB");
        assertEquals(List.of("未获取到数据"), v.tips());
        assertEquals(0, rowsOf(v.pageId()).length);
        v.search("fpy_searchap", "BN1");
        assertEquals(bill.getPkValue(), rowsOf(v.pageId())[0].get("fpy_bill_id"));
    }
}
