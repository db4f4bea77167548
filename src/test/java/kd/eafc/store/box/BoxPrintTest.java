/*
 * Checks the cover and ridge print buttons on the box list. With nothing selected, a tip appears
 * and no URL is opened; with four boxes selected, each button opens one URL. The file behind each
 * URL is read as JSON, and each page of its single job is checked, one page per selected box in
 * selection order. The seed builds boxes of three business types: a voucher box whose org has one
 * disabled and one enabled archive record, a list box of another org, an invoice box, and a
 * voucher box that holds a voucher but no volume.
 */
package kd.eafc.store.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** Box cover and ridge print from the box list (BoxPrintServicePlugin, BoxCoverPrintPlugin, VoucherVolumeBoxPrintPlugin). */
public class BoxPrintTest {
    private Object voucherBox;
    private Object listBox;
    private Object invoiceBox;
    private Object bareBox;
    private Driver.View list;

    /**
     * Adds the given number of empty rows to eafc_entryfile and saves them; these row counts feed
     * the attachment counts on the ridge.
     */
    private static DynamicObject withFiles(DynamicObject record, int files) {
        for (int i = 0; i < files; i++) {
            record.getDynamicObjectCollection("eafc_entryfile").addNew();
        }
        Store.save(record);
        return record;
    }

    /** Voucher box (org with archive QZ-01, a volume, 2 vouchers, linked list and invoice), list box, invoice box,
     * voucher box without volumes. */
    @Before
    public void seed() {
        Driver.reset();
        Driver.login(1L, 100L);
        Object pz = Driver.seed("eafc_business_type", "number", "PZ", "name", "Voucher").getPkValue();
        Object dy = Driver.seed("eafc_business_type", "number", "DY", "name", "List").getPkValue();
        Object org = Driver.seed("bos_org", "number", "O1", "name", "Org").getPkValue();
        // The org has two archive records and only QZ-01 is enabled, so the voucher box prints
        // QZ-01 as its billno.
        Driver.seed("eafc_general_archive_base", "number", "QZ-00", "eafc_org", org, "enable", "0");
        Driver.seed("eafc_general_archive_base", "number", "QZ-01", "eafc_org", org, "enable", "1");
        // The date range start is stored as text; the ridge prints it reformatted with year, month
        // and day characters.
        voucherBox = Driver.seed("eafc_voucher_soft_box", "billno", "BOX-1", "eafc_business", pz, "eafc_org", org,
                "createtime", new Date(), "eafc_daterange_s", "2024-01-01 00:00:00").getPkValue();
        // The volume's user and record time appear on the voucher box's ridge page.
        Object volume = Driver.seed("eafc_volume", "eafc_box", voucherBox, "eafc_volume_user", "Zhang",
                "eafc_record_time", "2024-04-02").getPkValue();
        // The two vouchers in the volume are numbered "记-12" (2 files) and "记-3" (1 file). The
        // ridge's min code "记-3" and max code "记-12" show that the numbers after the dash are
        // compared as numbers, since as plain text "记-12" would sort first.
        Object v1 = withFiles(Driver.seed("eafc_voucher", "eafc_volume_relationid", volume, "eafc_vouchernum", "记-12",
                "eafc_voucher_type", "记"), 2).getPkValue();
        withFiles(Driver.seed("eafc_voucher", "eafc_volume_relationid", volume, "eafc_vouchernum", "记-3",
                "eafc_voucher_type", "记"), 1);
        Object bill = withFiles(Driver.seed("eafc_bill", "eafc_business", dy), 2).getPkValue();
        // The bill and the invoice reach the voucher box only through link records tied to the
        // first voucher, yet both count toward its attachments.
        Driver.seed("eafc_voucher_bill", "eafc_voucherid", v1, "eafc_billid", bill);
        Object invoice = Driver.seed("eafc_invoice", "download_url", "http://files/1").getPkValue();
        Driver.seed("eafc_voucher_invoice", "eafc_voucherid", v1, "eafc_invoiceid", invoice);
        Object otherOrg = Driver.seed("bos_org", "number", "O2", "name", "Other").getPkValue();
        // The list box's org has no archive record, so its cover prints the box's own billno
        // BOX-2.
        listBox = Driver.seed("eafc_voucher_soft_box", "billno", "BOX-2", "eafc_business", dy, "eafc_org", otherOrg,
                "createtime", new Date()).getPkValue();
        // Three file rows on the list box's bill make its ridge attachment count 3.
        withFiles(Driver.seed("eafc_bill", "eafc_business", dy, "eafc_box", listBox), 3);
        Object fp = Driver.seed("eafc_business_type", "number", "FP", "name", "Invoice").getPkValue();
        invoiceBox = Driver.seed("eafc_voucher_soft_box", "eafc_business", fp, "createtime", new Date()).getPkValue();
        // Of the invoice box's two invoices, only the one with a download URL counts, giving an
        // attachment count of 1.
        Driver.seed("eafc_invoice", "eafc_box", invoiceBox, "download_url", "http://files/2");
        Driver.seed("eafc_invoice", "eafc_box", invoiceBox);
        // The bare box's voucher sits directly in the box with no volume, so its ridge page has no
        // volume user or record time.
        bareBox = Driver.seed("eafc_voucher_soft_box", "eafc_business", pz, "createtime", new Date()).getPkValue();
        Driver.seed("eafc_voucher", "eafc_box", bareBox, "eafc_vouchernum", "记-1");
        list = Driver.openList("eafc_archive_box_manage", null, null);
    }

    /** The pages of the print file a URL names (one job, of the template). */
    private static JSONArray pages(String url, String templateId) throws Exception {
        // The URL must be a file URI for Paths.get; the whole file is read as UTF-8 JSON and only
        // the first job is used.
        JSONObject job = JSON.parseObject(new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8))
                .getJSONArray("jobs").getJSONObject(0);
        // Asserts the template before returning, so every pages call also checks which print was
        // made.
        assertEquals(templateId, job.getString("templateId"));
        return job.getJSONArray("pages");
    }

    /**
     * "main" gives the page's main object; any other part names an array under custom, and its
     * first element is returned.
     */
    private static JSONObject page(JSONArray pages, int page, String part) {
        JSONObject p = pages.getJSONObject(page);
        return "main".equals(part) ? p.getJSONObject("main") : p.getJSONObject("custom").getJSONArray(part).getJSONObject(0);
    }

    /** Cover and ridge: one print of the selected boxes each, billno from the org's enabled archive, URL opened. */
    @Test
    public void coverAndRidgePrintSelectedBoxes() throws Exception {
        // The cover button is clicked once with an empty selection.
        list.click("eafc_print_box_cover");
        assertEquals(Collections.singletonList("请选择要执行的数据。"), list.tips());
        assertTrue(list.urls().isEmpty());

        // Both prints come from the same selection; urls() holds them in click order, cover first.
        list.selectRows(voucherBox, listBox, invoiceBox, bareBox).click("eafc_print_box_cover").click("eafc_print_box_ridge");
        assertEquals(2, list.urls().size());
        JSONArray cover = pages(list.urls().get(0), "eafc_voucher_soft_box_prt");
        assertEquals(4, cover.size());
        assertEquals("QZ-01", page(cover, 0, "main").getString("billno"));
        assertEquals("BOX-2", page(cover, 1, "main").getString("billno"));
        // customData carries the box key as a string.
        assertEquals(String.valueOf(voucherBox), page(cover, 0, "customData").getString("eafc_box_id"));

        JSONArray ridge = pages(list.urls().get(1), "eafc_voucher_ridge_box_prt");
        JSONObject voucher = page(ridge, 0, "customData");
        // The count of vouchers in the box's volume, 2 here.
        assertEquals(2, voucher.getIntValue("eafc_certificates"));
        // 3 voucher files + 2 list files + 1 invoice with a file - 2 vouchers
        assertEquals(4, voucher.getIntValue("eafc_attachmentcount"));
        assertEquals("记", voucher.getString("eafc_voucher_type"));
        assertEquals("记-3", voucher.getString("eafc_voucher_min_code"));
        assertEquals("记-12", voucher.getString("eafc_voucher_max_code"));
        assertEquals("Zhang", voucher.getString("eafc_volume_user"));
        assertEquals("2024年04月02日", voucher.getString("eafc_record_time"));
        assertEquals("2024年01月01日", page(ridge, 0, "main").getString("eafc_daterange_s"));
        assertEquals("QZ-01", page(ridge, 0, "main").getString("billno"));
        // Page 1 is the list box and page 2 the invoice box, following the order of selection.
        assertEquals(3, page(ridge, 1, "customData").getIntValue("eafc_attachmentcount"));
        assertEquals(1, page(ridge, 2, "customData").getIntValue("eafc_attachmentcount"));
        // a box without volumes has no volume user or record time, not the box's before it
        assertEquals("", page(ridge, 3, "customData").getString("eafc_volume_user") + page(ridge, 3, "customData").getString("eafc_record_time"));
    }
}
