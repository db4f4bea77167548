/*
 * Tests the storage-in bill form and list, and the tab form that hosts the list. Submitting puts
 * returned rows back in stock (status "1"). Rows cancelled before a form submit move to a new
 * bill. A volume or box comes back only when nothing under it is still out (status "2"). setUp
 * logs in as user 7 and seeds box1 holding vol1 (with file1 and file2) and vol2, all out. bill()
 * saves a bill directly with one out row per record, and st() reloads records and joins their
 * statuses in argument order, so every test can assert several levels in one string.
 */
package kd.eafc.store.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;

/** The storage-in bill form, and the storage-in list with its tab form. */
public class StorageInTest {
    /**
     * Records seeded fresh by setUp for every test.
     */
    private DynamicObject box1, vol1, vol2, file1, file2;

    @Before
    public void setUp() {
        Driver.reset();
        // A user record with id 7 is seeded before login, so the store user and the applicant
        // resolve to a stored user.
        Driver.seed("bos_user", "id", 7L, "name", "Ann");
        Driver.login(7L, 1L);
        // box1 holds vol1 (with file1 and file2) and vol2; all out
        box1 = Driver.seed("eafc_voucher_soft_box", "fpy_storage_status", "2");
        vol1 = Driver.seed("eafc_volume", "eafc_box", box1.getPkValue(), "fpy_storage_status", "2");
        vol2 = Driver.seed("eafc_volume", "eafc_box", box1.getPkValue(), "fpy_storage_status", "2");
        file1 = Driver.seed("eafc_base_bill", "eafc_volume_relationid", vol1.getPkValue(), "eafc_box", box1.getPkValue(),
                "fpy_storage_status", "2");
        file2 = Driver.seed("eafc_base_bill", "eafc_volume_relationid", vol1.getPkValue(), "eafc_box", box1.getPkValue(),
                "fpy_storage_status", "2");
    }

    /** A saved storage-in bill of the carrier type, one out row (marked returned) per related record. */
    private Object bill(String applyNo, String carrier, DynamicObject... related) {
        // The bill is built from entity metadata and saved, bypassing any form, so each test
        // starts with a bill in billstatus "1" that it then opens or lists.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fpy_storage_in"));
        // Every bill gets billno RK_1; the split-off bill must get a different RK_ number.
        bill.set("billno", "RK_1");
        bill.set("fpy_batch_no", "RK_1");
        bill.set("fpy_apply_no", applyNo);
        // Store type "1" is passed on to the notice form as storeType.
        bill.set("fpy_store_type", "1");
        // The tests pass carrier "2" with volumes and "3" with files.
        bill.set("fpy_carrier_type", carrier);
        bill.set("fpy_giveback", "1");
        // The giveback date reaches the notice form formatted by DateUtils.
        bill.set("fpy_giveback_date", new Date(1714953600000L));
        bill.set("fpy_applicant", 7L);
        for (DynamicObject r : related) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            // Each row points at its record's key and starts out; fpy_storage_in_flag is not set
            // here.
            row.set("fpy_related_id", r.getPkValue());
            row.set("fpy_storage_status", "2");
        }
        Store.save(bill);
        return bill.getPkValue();
    }

    /**
     * Reloads each record by its own entity name, so statuses reflect saved data, not the
     * in-memory copies. For example, st(vol1, file1, file2, vol2, box1) reads "11122" after vol1
     * alone returns.
     */
    private static String st(DynamicObject... records) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : records) {
            sb.append(Driver.load(r.getDataEntityType().getName(), r.getPkValue()).getString("fpy_storage_status"));
        }
        return sb.toString();
    }

    @Test
    public void submitKeepsReturnedRowsMovesTheRestAndSetsThemIn() {
        Object pk = bill("SQ_1", "2", vol1, vol2);
        Driver.View form = Driver.open("fpy_storage_in", OperationStatus.EDIT, pk, null);
        // Row 1 (vol2) is cancelled before submit, so only vol1 is returned by this bill.
        form.selectEntryRows("entryentity", 1).click("fpy_bar_cancel").click("bar_submit");

        assertEquals(Collections.emptyList(), form.errors());
        DynamicObject saved = Driver.load("fpy_storage_in", pk);
        // The submitted bill goes to billstatus "2" and keeps just vol1's row; both amounts count
        // 1.
        assertEquals("2", saved.getString("billstatus"));
        assertEquals(1, saved.getInt("fpy_storage_in_amount"));
        assertEquals(1, saved.getInt("fpy_total_amount"));
        DynamicObjectCollection kept = saved.getDynamicObjectCollection("entryentity");
        assertEquals(1, kept.size());
        assertEquals(vol1.getPkValue(), kept.get(0).get("fpy_related_id"));
        assertEquals("1", kept.get(0).getString("fpy_storage_status"));
        assertEquals(1, form.rowCount("entryentity"));
        // vol1 and its files are back; the box stays out while vol2 is out
        assertEquals("1" + "11" + "2" + "2", st(vol1, file1, file2, vol2, box1));
        // The original bill is now "2", so the only bill still in "1" is the new one holding vol2.
        DynamicObject[] rest = Driver.query("fpy_storage_in", new QFilter("billstatus", "=", "1"));
        assertEquals(1, rest.length);
        assertNotEquals(pk, rest[0].getPkValue());
        assertTrue(rest[0].getString("billno").startsWith("RK_"));
        assertNotEquals("RK_1", rest[0].getString("billno"));
        // The new bill keeps the application number SQ_1 and gets its own RK_ number.
        assertEquals("SQ_1", rest[0].getString("fpy_apply_no"));
        DynamicObject moved = rest[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals(vol2.getPkValue(), moved.get("fpy_related_id"));
        // The moved row stays out ("2") with flag "1".
        assertEquals("21", moved.getString("fpy_storage_status") + moved.getString("fpy_storage_in_flag"));

        // the new bill brings vol2 back, and with it the box
        Driver.open("fpy_storage_in", OperationStatus.EDIT, rest[0].getPkValue(), null).click("bar_submit");
        assertEquals("11", st(vol2, box1));
    }

    @Test
    public void submitChecksAndFileCarrierKeepsVolumeOutWhileAFileIsOut() {
        // A bill with no rows: remark without a selection gives a tip, and submit fails on the
        // empty detail.
        Driver.View form = Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_1", "2"), null);
        form.click("fpy_bar_remark");
        assertEquals(Collections.singletonList("请选择需要处理的数据"), form.tips());
        form.click("bar_submit");
        assertEquals(Collections.singletonList("入库明细不能为空"), form.errors());
        Object pk = bill("SQ_1", "2", vol1);
        form = Driver.open("fpy_storage_in", OperationStatus.EDIT, pk, null);
        // Cancelling the only row leaves nothing marked returned, so submit is refused, and the
        // bill and vol1 stay as they were.
        form.selectEntryRows("entryentity", 0).click("fpy_bar_cancel").click("bar_submit");
        assertEquals(Collections.singletonList("请先标记要归还的数据"), form.errors());
        assertEquals("1", Driver.load("fpy_storage_in", pk).getString("billstatus"));
        assertEquals("2", st(vol1));

        // file carrier: file1 back, file2 still out: vol1 and the box stay out
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_2", "3", file1), null).click("bar_submit");
        assertEquals("1" + "2" + "2" + "2", st(file1, file2, vol1, box1));
        // Once file2 is back too, no file under vol1 is out, and vol1 comes back.
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_3", "3", file2), null).click("bar_submit");
        assertEquals("1", st(vol1));
    }

    @Test
    public void boxComesBackOnlyWhenNothingUnderItIsOut() {
        // box2 holds two files directly, with no volume between them.
        DynamicObject box2 = Driver.seed("eafc_voucher_soft_box", "fpy_storage_status", "2");
        DynamicObject f6 = Driver.seed("eafc_base_bill", "eafc_box", box2.getPkValue(), "fpy_storage_status", "2");
        DynamicObject f7 = Driver.seed("eafc_base_bill", "eafc_box", box2.getPkValue(), "fpy_storage_status", "2");
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_1", "3", f6), null).click("bar_submit");
        // f6 back and f7 out keeps box2 out; returning f7 brings it back.
        assertEquals("1" + "2" + "2", st(f6, f7, box2));
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_2", "3", f7), null).click("bar_submit");
        assertEquals("1", st(box2));

        // box1's last volume vol1 comes back with its files, and the box with it
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_3", "2", vol2), null).click("bar_submit");
        // vol2 back, with vol1 still out, keeps box1 out.
        assertEquals("2", st(box1));
        Driver.open("fpy_storage_in", OperationStatus.EDIT, bill("SQ_4", "2", vol1), null).click("bar_submit");
        // Returning vol1 with the volume carrier also returns file1 and file2, and with nothing
        // else out, box1 comes back.
        assertEquals("1" + "11" + "1", st(vol1, file1, file2, box1));
    }

    @Test
    public void listSubmitPutsEveryRowAndRelatedRecordBackInStock() {
        Object pk = bill("SQ_1", "2", vol1, vol2);
        DynamicObject b = Driver.load("fpy_storage_in", pk);
        // Row 1 gets flag "2" on the saved bill; list confirm still returns it, so both rows
        // count.
        b.getDynamicObjectCollection("entryentity").get(1).set("fpy_storage_in_flag", "2");
        Store.save(b);
        Driver.open("fpy_storage_in_tab");
        Driver.View list = Driver.find("fpy_storage_in");
        // On the tab form's first shown page, recall is hidden and confirm is shown.
        assertFalse(list.visible("fpy_recall"));
        assertTrue(list.visible("fpy_confirm"));
        list.selectRows(pk).click("fpy_confirm");

        DynamicObject saved = Driver.load("fpy_storage_in", pk);
        assertEquals("2", saved.getString("billstatus"));
        assertEquals(2, saved.getInt("fpy_storage_in_amount"));
        // Confirm records the logged-in user 7 as the store user.
        assertEquals(7L, saved.getDynamicObject("fpy_store_user").getPkValue());
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals("11", rows.get(0).getString("fpy_storage_status") + rows.get(1).getString("fpy_storage_status"));
        assertEquals("11111", st(vol1, vol2, file1, file2, box1));
        // Confirming from the list never splits off a new bill.
        assertEquals(1, Driver.query("fpy_storage_in").length);
    }

    @Test
    public void recallOpensNoticeFormAndNoticesListAndApplyNumberOpensApplication() {
        Object pk = bill("SQ_1", "2", vol1);
        Object other = bill("SQ_2", "2", vol2);
        // Each bill gets a notice with its own application number, and an outbound application
        // exists only for SQ_1.
        Driver.seed("fpy_message_notice", "fpy_apply_no", "SQ_1");
        Driver.seed("fpy_message_notice", "fpy_apply_no", "SQ_2");
        DynamicObject app = Driver.seed("fpy_storage_out", "fpy_store_out_no", "SQ_1");
        Driver.View tab = Driver.open("fpy_storage_in_tab");
        // Page fpy_tabpageap11 shows recall and confirm, and fpy_tabpageap1 hides both. The list
        // found on the first page is kept for the clicks below.
        tab.clickTab("fpy_tabap", "fpy_tabpageap11");
        Driver.View list = Driver.find("fpy_storage_in");
        assertTrue(list.visible("fpy_recall") && list.visible("fpy_confirm"));
        tab.clickTab("fpy_tabap", "fpy_tabpageap1");
        assertFalse(Driver.find("fpy_storage_in").visible("fpy_recall") || Driver.find("fpy_storage_in").visible("fpy_confirm"));

        list.click("fpy_recall");
        list.selectRows(pk, other).click("fpy_recall");
        // Recall needs exactly one selected bill: no selection and two selections each give a tip
        // and open nothing.
        assertEquals(Arrays.asList("请先选择数据！", "只能选择一条数据！"), list.tips());
        assertTrue(list.opened().isEmpty());
        list.selectRows(pk).click("fpy_recall");
        Driver.View notice = list.child("fpy_message_notice");
        // The notice form gets the bill's application number, store type, formatted giveback date,
        // key and applicant id.
        Map<String, Object> params = notice.view().getFormShowParameter().getCustomParams();
        assertEquals("SQ_1", params.get("applyNo"));
        assertEquals("1", params.get("storeType"));
        assertEquals(kd.eafc.common.util.DateUtils.format(new Date(1714953600000L)), params.get("givebackDate"));
        assertEquals(pk, params.get("pkValue"));
        assertEquals(7L, params.get("applicantId"));

        // The notice list opens as a new page, with the bill still selected, and shows only SQ_1's
        // notice, not SQ_2's.
        list.click("fpy_recall_notice");
        Driver.View notices = list.child("fpy_message_notice");
        assertNotEquals(notice.pageId(), notices.pageId());
        assertEquals(1, notices.rows().size());
        assertEquals("SQ_1", Driver.load("fpy_message_notice", notices.rows().get(0)).getString("fpy_apply_no"));

        // The application number link opens the outbound application whose fpy_store_out_no equals
        // it.
        list.clickHyperlink("fpy_apply_no", pk);
        assertEquals(app.getPkValue(), list.child("fpy_storage_out").model().getDataEntity().getPkValue());
        // By now three views are open from the list: the notice form, the notice list and the
        // application.
        assertEquals(3, list.opened().size());
    }
}
