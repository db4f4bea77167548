/*
 * Checks the out-application tab form and its lists, whose toolbar buttons depend on the bill
 * status each list shows. setUp resets the Driver and logs in. bill seeds an application with the
 * given billstatus and a billno built from it, so status 1 gives CKSQ_1.
 */
package kd.eafc.store.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Driver;

/** The out application list's buttons by status and its tab form. */
public class StorageOutTabTest {

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 100L);
    }

    private static Object bill(String status) {
        return Driver.seed("fpy_storage_out", "billno", "CKSQ_" + status, "billstatus", status).getPkValue();
    }

    @Test
    public void tabFormOpensOneListPerStatusAndRefreshesItOnReturn() {
        Object saved = bill("1");
        Object submitted = bill("2");
        Object audited = bill("3");
        Driver.View tabs = Driver.open("fpy_storage_out_tab");
        // Only the first tab's list opens at start; each other tab's list opens on that tab's
        // first click and is appended to opened().
        assertEquals(1, tabs.opened().size());
        Driver.View savedList = tabs.opened().get(0);
        assertEquals(Collections.singletonList(saved), savedList.rows());
        assertFalse(savedList.visible("tblcheck") || savedList.visible("tblunsubmit")
                || savedList.visible("fpy_bar_viewflowchar"));
        assertTrue(savedList.visible("tblnew") && savedList.visible("tblsubmit") && savedList.visible("tbldel"));

        tabs.clickTab("fpy_tabap", "fpy_tabpageap1");
        Driver.View submittedList = tabs.opened().get(1);
        assertEquals(Collections.singletonList(submitted), submittedList.rows());
        assertFalse(submittedList.visible("tblnew") || submittedList.visible("tblsubmit")
                || submittedList.visible("tbldel"));
        assertTrue(submittedList.visible("tblcheck") && submittedList.visible("tblunsubmit"));

        tabs.clickTab("fpy_tabap", "fpy_tabpageap11");
        Driver.View auditedList = tabs.opened().get(2);
        assertEquals(Collections.singletonList(audited), auditedList.rows());
        assertFalse(auditedList.visible("tblnew") || auditedList.visible("tblsubmit") || auditedList.visible("tbldel")
                || auditedList.visible("tblcheck") || auditedList.visible("tblunsubmit"));

        // A new status 1 bill shows up after returning to the first tab: no fourth list is opened,
        // and the existing list is reloaded to two rows.
        Object another = bill("1");
        tabs.clickTab("fpy_tabap", "fpy_tabpageap");
        assertEquals(3, tabs.opened().size());
        assertEquals(2, savedList.rows().size());
        assertTrue(savedList.rows().contains(another));

        // Closing one list closes the whole tab form.
        savedList.close();
        assertFalse(tabs.isOpen());
    }

    @Test
    public void listWithoutStatusShowsEveryButton() {
        // Opened with no status, the list shows all five buttons.
        Driver.View list = Driver.openList("fpy_storage_out", null, null);
        for (String key : new String[] {"tblnew", "tblsubmit", "tbldel", "tblcheck", "tblunsubmit"}) {
            assertTrue(key, list.visible(key));
        }
    }
}
