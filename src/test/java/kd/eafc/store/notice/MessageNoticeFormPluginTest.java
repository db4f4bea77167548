/*
 * Drives the notice form through the stub Driver. Each test seeds a user and a storage-in or
 * borrow record, then opens the form either by clicking recall on the storage-in list or directly
 * with custom parameters. It checks the prefilled title, content, recipient rows and channel
 * combo, clicks submit, and then inspects three things: the outbox folder of mail files, the
 * stub_message records, and the saved notice and source bill statuses. Every test relies on the
 * state built by setUp: a fresh outbox folder named through a system property, a reset Driver with
 * a logged-in session, and the seeded applicant user.
 */
package kd.eafc.store.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.stub.Driver;
import kd.bos.stub.Driver.View;

/**
 * The notice form (MessageNoticeFormPlugin) opened from a storage-in recall or for a borrow
 * application, its recipient rows, and the send by email or system message on submit.
 */
public class MessageNoticeFormPluginTest {

    /**
     * Milliseconds in one day; subtracting it from now gives a date before today, which is what
     * makes the content take the overdue wording.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * with an empty outbox.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read back by mails(); failedSendMarksBothFailed points the property somewhere else, so this
     * folder then stays empty.
     */
    private File outbox;
    private DynamicObject user;

    @Before
    public void setUp() throws Exception {
        // Mail files land in the folder named by the stub.outbox property, as mails() and read()
        // show; each sent mail is one file whose text starts with To and Subject lines.
        outbox = tmp.newFolder("outbox");
        System.setProperty("stub.outbox", outbox.getPath());
        // Driver.reset drops records seeded by earlier tests, so onlyNotice() and Driver.query see
        // only this test's data.
        Driver.reset();
        Driver.login(1L, 100L);
        // The applicant put on every storage-in bill; its name, phone and email are expected in
        // the first recipient row of a recall notice.
        user = Driver.seed("bos_user", "name", "Li Lei", "phone", "13800000000", "email", "li@example.com");
    }

    @After
    public void tearDown() {
        // Cleared so that later tests do not inherit a path inside a temporary folder that JUnit
        // has already deleted.
        System.clearProperty("stub.outbox");
    }

    /** A storage-in bill of store type "1" that must come back on the given date, recall status as given. */
    private DynamicObject storageIn(String applyNo, Date givebackDate, String recallStatus) {
        // Recall status is passed in so that the failure test can start at "2" and show that a
        // failed send writes "1" rather than leaving the value unchanged.
        return Driver.seed("fpy_storage_in", "fpy_apply_no", applyNo, "fpy_store_type", "1",
                "fpy_applicant", user.getPkValue(), "fpy_giveback", "1", "fpy_giveback_date", givebackDate,
                "fpy_recall_status", recallStatus);
    }

    /** The storage-in list, one row selected, recall clicked: the notice form it opens. */
    private View recall(DynamicObject bill) {
        View list = Driver.openList("fpy_storage_in", null, null);
        // Rows are selected by primary key; the recall button acts on the selection and opens the
        // notice form as a child view of the list.
        list.selectRows(bill.getPkValue()).click("fpy_recall");
        View notice = list.child("fpy_message_notice");
        // The list tips are the assertion message, so a refused recall reports its reason instead
        // of a bare null failure.
        assertNotNull(list.tips().toString(), notice);
        return notice;
    }

    /**
     * Opens the form as a borrow notice: the apply number goes into title and content, and the
     * borrow pk appears in the content link and identifies which fpy_borrow_manage bill gets its
     * statuses updated on submit.
     */
    private Map<String, Object> borrowParams(DynamicObject borrow) {
        Map<String, Object> params = new HashMap<>();
        params.put("applyNo", "JY-01");
        params.put("storeType", "4");
        params.put("pkValue", borrow.getPkValue());
        return params;
    }

    /**
     * Collects the items the plugin set on the channel combo; the tests read an empty list as no
     * restriction (all channels), and a list holding only "1" as email only.
     */
    private List<String> comboValues(View view) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>control("fpy_notice_channel").getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private List<File> mails() {
        // listFiles returns null when the folder does not exist or is not a directory; an empty
        // list keeps the size checks valid in that case.
        File[] files = outbox.listFiles();
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8 because the subject and body carry Chinese text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static DynamicObject onlyNotice() {
        DynamicObject[] notices = Driver.query("fpy_message_notice");
        // Fails if submit saved no notice or more than one, for example a duplicate save.
        assertEquals(1, notices.length);
        return notices[0];
    }

    /** Recall opens the prefilled reminder; submit by email mails it and marks notice and bill. */
    @Test
    public void recallReminderSentByEmail() throws Exception {
        Date past = new Date(System.currentTimeMillis() - DAY);
        // Formatted the same way the content prints the give-back date, so the whole sentence can
        // be compared exactly.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(past);
        DynamicObject bill = storageIn("SQ-01", past, "1");
        View notice = recall(bill);

        assertEquals("申请单SQ-01实物档案归还通知", notice.get("fpy_notice_title"));
        assertEquals("您好，申请单：SQ-01的实物档案归还到期时间为：" + day + "，当前已逾期，请及时将相关实物档案归还库房！",
                notice.get("fpy_notice_content"));
        // With no email or recipient params, the applicant is the only prefilled row.
        assertEquals(1, notice.rowCount("entryentity"));
        assertEquals(user.getPkValue(), ((DynamicObject) notice.get("fpy_recipient_select", 0)).getPkValue());
        assertEquals("Li Lei", notice.get("fpy_recipient", 0));
        assertEquals("13800000000", notice.get("fpy_phone", 0));
        assertEquals("li@example.com", notice.get("fpy_email", 0));
        assertTrue("all channels offered with an applicant", comboValues(notice).isEmpty());

        notice.click("bar_submit");
        // The form's error list is the message, so a refused submit explains why no mail exists.
        assertEquals(notice.errors().toString(), 1, mails().size());
        String mail = read(mails().get(0));
        // The header lines are joined by a single \n; the To line holds the row emails and the
        // Subject is the notice title.
        assertTrue(mail, mail.startsWith("To: li@example.com\nSubject: 申请单SQ-01实物档案归还通知\n"));
        assertTrue(mail, mail.contains("当前已逾期"));
        DynamicObject saved = onlyNotice();
        // Billstatus "2" follows a successful send; failedSendMarksBothFailed expects "3" after a
        // failed one.
        assertEquals("2", saved.getString("billstatus"));
        assertEquals("SQ-01", saved.getString("fpy_apply_no"));
        assertEquals("1", saved.getString("fpy_notice_type"));
        // fpy_related_id ties the saved notice back to the source bill's pk.
        assertEquals(bill.getPkValue(), saved.getLong("fpy_related_id"));
        assertEquals("2", Driver.load("fpy_storage_in", bill.getPkValue()).getString("fpy_recall_status"));
    }

    /** The overdue words only for a day already past, not today; a borrow application with a give-back date gets the reminder too. */
    @Test
    public void overdueWordsOnlyForPastDate() {
        // The due date is today, not before it, so the same sentence is built without the overdue
        // phrase.
        View notice = recall(storageIn("SQ-02", new Date(), "1"));
        String content = (String) notice.get("fpy_notice_content");
        assertTrue(content, content.startsWith("您好，申请单：SQ-02的实物档案归还到期时间为："));
        assertFalse(content, content.contains("当前已逾期"));

        DynamicObject borrow = Driver.seed("fpy_borrow_manage", "eafc_borrow_no", "JY-01");
        Map<String, Object> params = borrowParams(borrow);
        // The borrow path takes the give-back date as a string param and prints it verbatim;
        // 2000-01-01 is past, so the overdue phrase appears.
        params.put("givebackDate", "2000-01-01");
        View borrowNotice = Driver.open("fpy_message_notice", OperationStatus.ADDNEW, null, params);
        assertEquals("您好，申请单：JY-01的实物档案归还到期时间为：2000-01-01，当前已逾期，请及时将相关实物档案归还库房！",
                borrowNotice.get("fpy_notice_content"));
        assertEquals("申请单JY-01实物档案归还通知", borrowNotice.get("fpy_notice_title"));
        // No applicant or email param is given, so the form has no row until one is added here.
        borrowNotice.addRow("entryentity");
        borrowNotice.set("fpy_email", 0, "wang@example.com").click("bar_submit");
        DynamicObject saved = Driver.load("fpy_borrow_manage", borrow.getPkValue());
        // For a borrow reminder, submit writes recall status "2" and notice status "1" on the
        // borrow bill, unlike the approval notice below, which writes notice status "2".
        assertEquals("2", saved.getString("fpy_recall_status"));
        assertEquals("1", saved.getString("fpy_notice_status"));
    }

    /** Borrow notice without a give-back date: guest link, collect sentence by type, email channel only, email param row. */
    @Test
    public void borrowNoticeWithoutApplicantSentByEmail() throws Exception {
        // Borrow type "2" makes the approval content include the sentence asking for physical
        // archives to be collected; type "1" leaves it out, as checked further down.
        DynamicObject borrow = Driver.seed("fpy_borrow_manage", "eafc_borrow_no", "JY-01", "eafc_borrow_type", "2");
        Map<String, Object> params = borrowParams(borrow);
        // Email and recipient params give one prefilled row; with no applicantId the combo is cut
        // down to the email channel.
        params.put("email", "wang@example.com");
        params.put("recipient", "Wang");
        View notice = Driver.open("fpy_message_notice", OperationStatus.ADDNEW, null, params);

        assertEquals("档案借阅", notice.get("fpy_notice_title"));
        // The link carries the borrow pk as pkId, so the expected text is built from the seeded
        // record.
        assertEquals("您的借阅单号：JY-01申请已通过，请使用 http://localhost:8080/ierp/index.html?formId=eafc_aruse_borrow_apply&pkId="
                + borrow.getPkValue() + " 进行查看。申请中的实物档案请到库房中领取并作出库确认！", notice.get("fpy_notice_content"));
        assertEquals(Collections.singletonList("1"), comboValues(notice));
        assertEquals(1, notice.rowCount("entryentity"));
        assertEquals("Wang", notice.get("fpy_recipient", 0));

        notice.click("bar_submit");
        assertEquals(1, mails().size());
        assertTrue(read(mails().get(0)).startsWith("To: wang@example.com\n"));
        assertEquals("2", onlyNotice().getString("billstatus"));
        assertEquals("2", Driver.load("fpy_borrow_manage", borrow.getPkValue()).getString("fpy_notice_status"));

        // A second borrow of type "1" only checks the content; nothing is submitted for it.
        DynamicObject viewOnly = Driver.seed("fpy_borrow_manage", "eafc_borrow_no", "JY-02", "eafc_borrow_type", "1");
        String content = (String) Driver.open("fpy_message_notice", OperationStatus.ADDNEW, null, borrowParams(viewOnly))
                .get("fpy_notice_content");
        assertTrue(content, content.startsWith("您的借阅单号：JY-02申请已通过"));
        assertFalse(content, content.contains("领取"));
    }

    /** Picking a recipient fills the row; the recipient button opens the user picker. */
    @Test
    public void pickingRecipientFillsRow() {
        DynamicObject other = Driver.seed("bos_user", "name", "Han Mei", "phone", "139", "email", "han@example.com");
        View notice = recall(storageIn("SQ-03", new Date(), "1"));
        // addRow returns the index of the new row, 1 here, after the applicant row 0.
        int row = notice.addRow("entryentity");
        notice.set("fpy_recipient_select", row, other.getPkValue());
        assertEquals("Han Mei", notice.get("fpy_recipient", row));
        assertEquals("139", notice.get("fpy_phone", row));
        assertEquals("han@example.com", notice.get("fpy_email", row));
        // Filling the new row leaves the applicant row untouched.
        assertEquals("Li Lei", notice.get("fpy_recipient", 0));

        notice.click("fpy_recipient");
        // Clicking the recipient name field opens the user picker (F7) bound to
        // fpy_recipient_select; recorded("f7") lists the fields whose picker was shown.
        assertEquals(Collections.singletonList("fpy_recipient_select"), notice.recorded("f7"));
    }

    /** Email needs every row's email (refused, nothing sent or saved); one mail goes to every address. */
    @Test
    public void emailNeedsEveryAddressAndSendsOneMailToAll() throws Exception {
        DynamicObject bill = storageIn("SQ-04", new Date(), "1");
        View notice = recall(bill);
        int row = notice.addRow("entryentity");
        // The row gets a name but no email, which is enough to break the email rule on submit.
        notice.set("fpy_recipient", row, "Zhao");

        notice.click("bar_submit");
        // The check runs before any send or save: no mail, no notice record, and the bill's recall
        // status is still "1".
        assertEquals(Collections.singletonList("通知渠道为邮件，接收人邮箱不能为空"), notice.errors());
        assertEquals(0, mails().size());
        assertEquals(0, Driver.query("fpy_message_notice").length);
        assertEquals("1", Driver.load("fpy_storage_in", bill.getPkValue()).getString("fpy_recall_status"));

        notice.set("fpy_email", row, "zhao@example.com");
        notice.click("bar_submit");
        assertEquals(1, mails().size());
        // Both addresses go into a single mail, in row order, joined by ", ".
        assertTrue(read(mails().get(0)).startsWith("To: li@example.com, zhao@example.com\n"));
        assertEquals("2", onlyNotice().getString("billstatus"));
    }

    /** By system message the message centre holds it for the users picked; a row without a user is left out. */
    @Test
    public void systemMessageToPickedUsers() {
        DynamicObject borrow = Driver.seed("fpy_borrow_manage", "eafc_borrow_no", "JY-01", "eafc_borrow_type", "1");
        Map<String, Object> params = borrowParams(borrow);
        // applicantId adds a row holding the picked user; email and recipient add a second row
        // without one, giving two rows.
        params.put("applicantId", user.getPkValue());
        params.put("email", "wang@example.com");
        params.put("recipient", "Wang");
        View notice = Driver.open("fpy_message_notice", OperationStatus.ADDNEW, null, params);
        assertEquals(2, notice.rowCount("entryentity"));
        // Because an applicant is present, the combo keeps all channels, so channel "2" can be
        // chosen.
        assertTrue(comboValues(notice).isEmpty());
        notice.set("fpy_notice_channel", "2");

        notice.click("bar_submit");
        assertEquals(0, mails().size());
        DynamicObject[] messages = Driver.query("stub_message");
        assertEquals(notice.errors().toString(), 1, messages.length);
        // Only the applicant's pk is listed: the Wang row has no picked user and so gets no system
        // message.
        assertEquals(String.valueOf(user.getPkValue()), messages[0].getString("userids"));
        assertEquals("档案借阅", messages[0].getString("title"));
        // The message carries the form's content unchanged and the borrow notice title.
        assertEquals(notice.get("fpy_notice_content"), messages[0].getString("content"));
        assertEquals("2", onlyNotice().getString("billstatus"));
        assertEquals("2", Driver.load("fpy_borrow_manage", borrow.getPkValue()).getString("fpy_notice_status"));
    }

    /** A failed send marks the notice failed and the bill not recalled (borrow: notice failed). */
    @Test
    public void failedSendMarksBothFailed() throws Exception {
        File notADir = tmp.newFile("blocked");
        // The new path sits under a regular file, so the outbox directory cannot be created there
        // and the mail send fails.
        System.setProperty("stub.outbox", new File(notADir, "outbox").getPath());
        DynamicObject bill = storageIn("SQ-05", new Date(), "2");
        recall(bill).click("bar_submit");
        // Billstatus "3" marks the notice as failed; it is still saved.
        assertEquals("3", onlyNotice().getString("billstatus"));
        // Recall status started at "2" and is set to "1" on failure.
        assertEquals("1", Driver.load("fpy_storage_in", bill.getPkValue()).getString("fpy_recall_status"));

        DynamicObject borrow = Driver.seed("fpy_borrow_manage", "eafc_borrow_no", "JY-01");
        Map<String, Object> params = borrowParams(borrow);
        params.put("email", "wang@example.com");
        Driver.open("fpy_message_notice", OperationStatus.ADDNEW, null, params).click("bar_submit");
        // For a borrow, a failed send sets notice status "3" on the borrow bill.
        assertEquals("3", Driver.load("fpy_borrow_manage", borrow.getPkValue()).getString("fpy_notice_status"));
    }

    /** View notices lists the notices of this apply number only. */
    @Test
    public void viewNoticesListsThisApplyNumber() {
        DynamicObject mine = Driver.seed("fpy_message_notice", "fpy_apply_no", "SQ-06");
        // A notice for a different apply number, which the filtered list must leave out.
        Driver.seed("fpy_message_notice", "fpy_apply_no", "SQ-99");
        View notice = recall(storageIn("SQ-06", new Date(), "1"));
        // The view-notices button opens a notice list as a child view, filtered by the form's
        // apply number.
        notice.click("fpy_viewnotice");
        View list = notice.child("fpy_message_notice");
        assertNotNull(list);
        // rows() holds the pks of the listed records, so exactly one match is expected.
        assertEquals(Collections.singletonList(mine.getPkValue()), list.rows());
    }
}
