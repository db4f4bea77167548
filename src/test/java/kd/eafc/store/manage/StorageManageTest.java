/*
 * Drives the stock-out bill (fpy_storage_manage) form, its list and the tab form hosting that list
 * through the stub Driver, then checks what reached the store after each click. setUp resets the
 * Driver and seeds a logged-in user plus a fixed hierarchy of two boxes, three volumes and two
 * files, which the tests reach through fields. The bill helper saves a bill whose rows point at
 * those records, and out marks records as already out. st and rows reload from the store, so
 * assertions read persisted values rather than the in-memory seeds.
 */
package kd.eafc.store.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Driver;
import kd.bos.stub.Store;
import kd.bos.stub.meta.Metadata;

/** The stock-out bill form, and the stock-out list with its tab form. */
public class StorageManageTest {
    /**
     * Reassigned in setUp before each test, so no test sees another's status changes; the links
     * between these records are only the eafc_box and eafc_volume_relationid ids set there, and
     * vol2 has no file.
     */
    private DynamicObject box1, box2, vol1, vol2, vol3, file1, file2;

    @Before
    public void setUp() {
        // Reset comes first so records from an earlier test do not show up in queries such as
        // Driver.query("fpy_storage_in"), whose lengths the tests assert exactly.
        Driver.reset();
        // User 7 is seeded before login and is the fpy_applicant that bill() writes, which the
        // storage-in assertion later expects as 7L.
        Driver.seed("bos_user", "id", 7L, "name", "Ann");
        Driver.login(7L, 1L);
        // box1 holds vol1 (with file1) and vol2; box2 holds vol3 (with file2); all in stock
        box1 = Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "B1");
        box2 = Driver.seed("eafc_voucher_soft_box", "eafc_box_num", "B2");
        vol1 = Driver.seed("eafc_volume", "eafc_box", box1.getPkValue());
        vol2 = Driver.seed("eafc_volume", "eafc_box", box1.getPkValue());
        vol3 = Driver.seed("eafc_volume", "eafc_box", box2.getPkValue());
        // file1 belongs to vol1 and box1, file2 to vol3 and box2; each file carries both ids.
        file1 = Driver.seed("eafc_base_bill", "eafc_volume_relationid", vol1.getPkValue(), "eafc_box", box1.getPkValue());
        file2 = Driver.seed("eafc_base_bill", "eafc_volume_relationid", vol3.getPkValue(), "eafc_box", box2.getPkValue());
    }

    /** A saved paper stock-out bill of the carrier type with one marked row per related record. */
    private Object bill(String batchNo, String carrier, String giveback, DynamicObject... related) {
        // batchNo is used as both billno and batch number, and the apply number is SQ_ plus it, so
        // CK_1 gives SQ_CK_1, the value the storage-in bill is expected to carry.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fpy_storage_manage"));
        bill.set("billno", batchNo);
        bill.set("fpy_batch_no", batchNo);
        bill.set("fpy_apply_no", "SQ_" + batchNo);
        bill.set("fpy_store_type", "1");
        bill.set("fpy_carrier_type", carrier);
        bill.set("fpy_giveback", giveback);
        bill.set("fpy_applicant", 7L);
        // Each argument adds one row in order, so row indexes in the tests follow argument order:
        // bill(..., vol1, vol2, vol3) puts vol3 at row 2.
        for (DynamicObject r : related) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("fpy_related_id", r.getPkValue());
        }
        Store.save(bill);
        return bill.getPkValue();
    }

    /**
     * Writes status 2 straight to the store, bypassing any bill, so a later submit meets a row
     * whose record is already out.
     */
    private static void out(DynamicObject... records) {
        for (DynamicObject r : records) {
            r.set("fpy_storage_status", "2");
        }
        Store.save(records);
    }

    /**
     * Concatenates each record's stored status in argument order, reloading it by entity name and
     * key, so one string compares many records: box1 out and box2 in gives "21".
     */
    private static String st(DynamicObject... records) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : records) {
            sb.append(Driver.load(r.getDataEntityType().getName(), r.getPkValue()).getString("fpy_storage_status"));
        }
        return sb.toString();
    }

    /**
     * Reads a bill's rows back from the store, which lets a test tell persisted statuses apart
     * from those shown on the form.
     */
    private static DynamicObjectCollection rows(String entity, Object pk) {
        return Driver.load(entity, pk).getDynamicObjectCollection("entryentity");
    }

    @Test
    public void submitKeepsMarkedRowsMovesTheRestAndSetsThemOut() {
        // Row 2 (vol3) is unmarked by selecting it and clicking cancel, which sets its flag to 2
        // before submit.
        Object pk = bill("CK_1", "2", "1", vol1, vol2, vol3);
        Driver.View form = Driver.open("fpy_storage_manage", OperationStatus.EDIT, pk, null);
        form.selectEntryRows("entryentity", 2).click("fpy_bar_cancel");
        assertEquals("2", form.get("fpy_storage_out_flag", 2));
        form.click("bar_submit");

        assertEquals(Collections.emptyList(), form.errors());
        // Of the three rows only the two still marked stay, so both the out amount and the total
        // drop to 2.
        DynamicObject saved = Driver.load("fpy_storage_manage", pk);
        assertEquals("2", saved.getString("billstatus"));
        assertEquals(2, saved.getInt("fpy_storage_out_amount"));
        assertEquals(2, saved.getInt("fpy_total_amount"));
        DynamicObjectCollection kept = saved.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList(vol1.getPkValue(), vol2.getPkValue()),
                Arrays.asList(kept.get(0).get("fpy_related_id"), kept.get(1).get("fpy_related_id")));
        assertEquals("22", kept.get(0).getString("fpy_storage_status") + kept.get(1).getString("fpy_storage_status"));
        assertEquals(2, form.rowCount("entryentity"));
        // the unmarked row went to a new bill: new key and batch number, status "1", marked
        DynamicObject[] rest = Driver.query("fpy_storage_manage", new kd.bos.orm.query.QFilter("billstatus", "=", "1"));
        assertEquals(1, rest.length);
        assertNotEquals(pk, rest[0].getPkValue());
        // Its batch number is regenerated with the CK_ prefix and differs from CK_1, and its
        // billno follows the new batch number.
        assertTrue(rest[0].getString("fpy_batch_no").startsWith("CK_"));
        assertEquals(rest[0].getString("fpy_batch_no"), rest[0].getString("billno"));
        assertNotEquals("CK_1", rest[0].getString("billno"));
        DynamicObject moved = rest[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals(vol3.getPkValue(), moved.get("fpy_related_id"));
        // The moved row is marked again (flag 1), and its record is still in stock (status 1).
        assertEquals("11", moved.getString("fpy_storage_out_flag") + moved.getString("fpy_storage_status"));
        // out goes up to the box and down to the volume's files; box2, vol3, file2 stay in
        assertEquals("2" + "1" + "22" + "1" + "2" + "1", st(box1, box2, vol1, vol2, vol3, file1, file2));
        // give-back bill: a storage-in bill of the two rows
        DynamicObject[] in = Driver.query("fpy_storage_in");
        // Give-back 1 on this bill is what yields a storage-in bill; the box and file test submits
        // with 2 and finds none.
        assertEquals(1, in.length);
        assertEquals("1", in[0].getString("billstatus"));
        assertEquals("SQ_CK_1", in[0].getString("fpy_apply_no"));
        assertEquals(7L, in[0].getDynamicObject("fpy_applicant").getPkValue());
        assertEquals(2, in[0].getDynamicObjectCollection("entryentity").size());
        // The storage-in rows follow the kept rows' order, so vol2 is second.
        assertEquals(vol2.getPkValue(), in[0].getDynamicObjectCollection("entryentity").get(1).get("fpy_related_id"));
    }

    @Test
    public void submitChecksRunOnSyncedStatuses() {
        // With no rows, the remark button with nothing selected only tips, and submit then refuses
        // with a single error.
        Object empty = bill("CK_1", "2", "2");
        Driver.View form = Driver.open("fpy_storage_manage", OperationStatus.EDIT, empty, null);
        form.click("fpy_bar_remark");
        assertEquals(Collections.singletonList("请选择需要处理的数据"), form.tips());
        form.click("bar_submit");
        assertEquals(Collections.singletonList("出库明细不能为空"), form.errors());

        // A bill whose only row is unmarked is refused with a different error.
        form = Driver.open("fpy_storage_manage", OperationStatus.EDIT, bill("CK_2", "2", "2", vol1), null);
        form.selectEntryRows("entryentity", 0).click("fpy_bar_cancel").click("bar_submit");
        assertEquals(Collections.singletonList("请先标记要出库的数据"), form.errors());

        // a marked row whose volume is already out: synced to "2" (form and store), then refused
        out(vol2);
        Object pk = bill("CK_3", "2", "1", vol1, vol2);
        form = Driver.open("fpy_storage_manage", OperationStatus.EDIT, pk, null);
        form.click("bar_submit");
        assertEquals(Collections.singletonList("标记出库的明细数据，存在已出库的数据，请先确认归还或取消标记出库"), form.errors());
        assertEquals("2", form.get("fpy_storage_status", 1));
        assertEquals("12", rows("fpy_storage_manage", pk).get(0).getString("fpy_storage_status")
                + rows("fpy_storage_manage", pk).get(1).getString("fpy_storage_status"));
        // Nothing else moves on this refusal: the bill stays at 1, box1 and vol1 stay in, and no
        // storage-in bill is written.
        assertEquals("1", Driver.load("fpy_storage_manage", pk).getString("billstatus"));
        assertEquals("1" + "1" + "2", st(box1, vol1, vol2));
        assertEquals(0, Driver.query("fpy_storage_in").length);

        // unmarked, the out row no longer blocks: it moves on to the new bill still "2"
        form.selectEntryRows("entryentity", 1).click("fpy_bar_cancel").click("bar_submit");
        // errors() still holds only the earlier refusal, so this submit added none.
        assertEquals(1, form.errors().size());
        assertEquals("2", Driver.load("fpy_storage_manage", pk).getString("billstatus"));
        // The split bill is picked by fpy_total_amount 1 as well as billstatus 1, because the
        // empty CK_1 bill and the unsubmitted CK_2 bill also still have billstatus 1.
        DynamicObject rest = Driver.query("fpy_storage_manage", new kd.bos.orm.query.QFilter("fpy_total_amount", "=", 1)
                .and("billstatus", "=", "1"))[0];
        assertEquals("2", rest.getDynamicObjectCollection("entryentity").get(0).getString("fpy_storage_status"));
    }

    @Test
    public void statusesGoDownFromABoxAndUpFromAFile() {
        // box carrier, no give-back: the box, its volumes and its files go out; no storage-in bill
        Driver.open("fpy_storage_manage", OperationStatus.EDIT, bill("CK_1", "1", "2", box1), null).click("bar_submit");
        // Read as box1, vol1, vol2, file1 all 2, then box2, vol3, file2 all 1: carrier 1 with box1
        // takes every volume and file under it and leaves box2's branch alone.
        assertEquals("2" + "22" + "2" + "111", st(box1, vol1, vol2, file1, box2, vol3, file2));
        assertEquals(0, Driver.query("fpy_storage_in").length);
        // file carrier: the file's volume and box go out
        Driver.open("fpy_storage_manage", OperationStatus.EDIT, bill("CK_2", "3", "2", file2), null).click("bar_submit");
        assertEquals("2" + "2" + "2", st(file2, vol3, box2));
    }

    @Test
    public void listBatchSubmitSavesGoodBillsAndReportsRefusedOnes() {
        // vol2 is out before its bill is made, so CK_2 is the bill refused; CK_1 with vol1 passes.
        out(vol2);
        Object good = bill("CK_1", "2", "1", vol1);
        Object refused = bill("CK_2", "2", "2", vol2);
        Driver.open("fpy_storage_manage_tab");
        Driver.View list = Driver.find("fpy_storage_manage");
        list.click("tblbatchsubmit");
        assertEquals(Collections.singletonList("请选择一条数据"), list.tips());

        list.selectRows(good, refused).click("tblbatchsubmit");
        // Tips accumulate: index 0 is the earlier no-selection tip and index 1 names the refused
        // batch, and a single refusal records no operation result.
        assertEquals(2, list.tips().size());
        assertTrue(list.tips().get(1).startsWith("批次号:CK_2含有状态为已出库的明细数据"));
        assertEquals(Collections.emptyList(), list.recorded("operationResult"));
        assertEquals("2", Driver.load("fpy_storage_manage", good).getString("billstatus"));
        assertEquals("2", rows("fpy_storage_manage", good).get(0).getString("fpy_storage_status"));
        // The refused bill stays at billstatus 1, but its row status was still synced to 2 from
        // the store.
        assertEquals("1", Driver.load("fpy_storage_manage", refused).getString("billstatus"));
        assertEquals("2", rows("fpy_storage_manage", refused).get(0).getString("fpy_storage_status"));
        // Only the good bill's chain goes out (vol1, file1, box1), and vol3 is untouched.
        assertEquals("2" + "2" + "2" + "1", st(vol1, file1, box1, vol3));
        DynamicObject[] in = Driver.query("fpy_storage_in");
        assertEquals(1, in.length);
        assertEquals(vol1.getPkValue(), in[0].getDynamicObjectCollection("entryentity").get(0).get("fpy_related_id"));

        // two refused: one operation result listing both; none refused: success and refresh
        Object refused2 = bill("CK_3", "2", "2", vol1);
        Object fine = bill("CK_4", "2", "2", vol3);
        // Refreshing puts the two newly saved bills among the list's rows before they are
        // selected.
        list.click("tblrefresh");
        list.selectRows(refused, refused2).click("tblbatchsubmit");
        // With two refusals both batch numbers go into one recorded operation result, and no tip
        // is added, so the count stays at two.
        assertEquals(1, list.recorded("operationResult").size());
        assertTrue(list.recorded("operationResult").get(0).contains("CK_2"));
        assertTrue(list.recorded("operationResult").get(0).contains("CK_3"));
        assertEquals(2, list.tips().size());
        list.selectRows(fine).click("tblbatchsubmit");
        assertEquals(Collections.singletonList("出库确认成功"), list.successes());
        // Once submitted, fine leaves this list; its give-back is 2, so the storage-in count stays
        // at the 1 from CK_1.
        assertFalse(list.rows().contains(fine));
        assertEquals(1, Driver.query("fpy_storage_in").length);
    }

    /** A save the platform refuses (here an operation plug-in's check) sends nothing out and shows no success. */
    @Test
    public void listBatchSubmitRollsBackWhenTheSaveIsRefused() {
        Object bill = bill("CK_1", "2", "1", vol1);
        // The plug-in is registered by editing the entity's raw metadata, under the op key of its
        // plugins object.
        JSONObject plugins = Metadata.raw("fpy_storage_manage").getJSONObject("plugins");
        plugins.put("op", Collections.singletonList(RefusingSave.class.getName()));
        // try/finally removes the entry even when an assertion fails.
        try {
            Driver.open("fpy_storage_manage_tab");
            Driver.View list = Driver.find("fpy_storage_manage");
            list.selectRows(bill).click("tblbatchsubmit");
            // The refusal appears as one operation result: a title line, a newline, then the
            // exception's message.
            assertEquals(Collections.singletonList("出库确认\nrefused"), list.recorded("operationResult"));
            assertTrue(list.successes().isEmpty());
            // The failed save carries everything back with it: the bill stays at 1, vol1, file1
            // and box1 stay in, and no storage-in bill exists.
            assertEquals("1", Driver.load("fpy_storage_manage", bill).getString("billstatus"));
            assertEquals("1" + "1" + "1", st(vol1, file1, box1));
            assertEquals(0, Driver.query("fpy_storage_in").length);
        } finally {
            plugins.remove("op");
        }
    }

    /**
     * Throws a business exception from beginOperationTransaction only when the operation key is
     * save; every other key returns without effect.
     */
    public static class RefusingSave extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            if ("save".equals(e.getOperationKey())) {
                throw new KDBizException("refused");
            }
        }
    }

    @Test
    public void tabsListByStatusWithTheirButtonsAndApplyNumberOpensApplication() {
        Object saved = bill("CK_1", "2", "2", vol1);
        // CK_2 is moved to billstatus 2 directly in the store, so the second tab has exactly one
        // row.
        DynamicObject done = Driver.load("fpy_storage_manage", bill("CK_2", "2", "2", vol2));
        done.set("billstatus", "2");
        Store.save(done);
        // An out application whose number equals CK_1's apply number SQ_CK_1; it is the expected
        // target of the hyperlink.
        DynamicObject app = Driver.seed("fpy_storage_out", "fpy_store_out_no", "SQ_CK_1");
        Driver.View tab = Driver.open("fpy_storage_manage_tab");
        Driver.View list = Driver.find("fpy_storage_manage");
        // The first tab's list holds only billstatus 1 bills, so only CK_1 appears.
        assertEquals(Collections.singletonList(saved), list.rows());
        assertFalse(list.visible("tblinvalidview"));
        assertTrue(list.visible("tblbatchsubmit"));
        tab.clickTab("fpy_tabap", "fpy_tabpageap1");
        Driver.View list2 = Driver.find("fpy_storage_manage");
        assertEquals(Collections.singletonList(done.getPkValue()), list2.rows());
        assertFalse(list2.visible("tblbatchsubmit") || list2.visible("tblinvalid") || list2.visible("tblinvalidview"));
        // The third tab lists nothing here, since no bill has its status, yet it shows the
        // invalid-view button.
        tab.clickTab("fpy_tabap", "fpy_tabpageap11");
        Driver.View list3 = Driver.find("fpy_storage_manage");
        assertTrue(list3.rows().isEmpty());
        assertTrue(list3.visible("tblinvalidview") && !list3.visible("tblbatchsubmit"));

        // Clicking the apply number opens the application whose fpy_store_out_no equals the row's
        // apply number, and not a stock-out bill.
        list.clickHyperlink("fpy_apply_no", saved);
        assertEquals(1, list.opened().size());
        assertEquals(app.getPkValue(), list.child("fpy_storage_out").model().getDataEntity().getPkValue());
        assertNull(list.child("fpy_storage_manage"));
        // closing a list closes the tab form
        list.close();
        assertFalse(tab.isOpen());
    }
}
