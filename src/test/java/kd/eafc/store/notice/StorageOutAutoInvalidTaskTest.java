/*
 * Runs the scheduled invalidation task by class name through Driver.runTask against seeded
 * stock-out (fpy_storage_manage) and storage-in bills, then reloads each bill to check its
 * billstatus and invalid reason. The bills vary in three ways: billstatus, the giveback flag, and
 * a give-back date of yesterday or today. Only billstatus "1" with giveback "1" and a date before
 * today become "3", and only stock-out bills get the reason text. Each test resets the Driver and
 * logs in before seeding.
 */
package kd.eafc.store.notice;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.eafc.common.util.DateUtils;

/**
 * The scheduled task voids the expired stock-out and storage-in bills that must come back.
 */
public class StorageOutAutoInvalidTaskTest {

    /**
     * The task is looked up by its fully qualified class name.
     */
    private static final String TASK = "kd.eafc.store.task.StorageOutAutoInvalidTask";
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Computed once when the class loads, one day before that moment, so it is always before the
     * start of today while the tests run.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - DAY);
    /**
     * Formatting and parsing back with DateUtils drops the time of day, so TODAY is the start of
     * today; bills due then are not yet expired.
     */
    private static final Date TODAY = DateUtils.parseDate(DateUtils.format(new Date()));

    @Before
    public void setUp() {
        Driver.reset();
        Driver.login(1L, 100L);
    }

    /**
     * Status, giveback flag and give-back date are the only fields the task looks at in these
     * tests.
     */
    private static DynamicObject bill(String entity, String status, String giveback, Date givebackDate) {
        return Driver.seed(entity, "billstatus", status, "fpy_giveback", giveback, "fpy_giveback_date", givebackDate);
    }

    private static DynamicObject reload(DynamicObject bill) {
        // The entity name comes from the object's own type, so one helper reloads both bill kinds.
        return Driver.load(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    /** Only saved bills due before today that must come back are voided; stock-out ones get the reason. */
    @Test
    public void voidsOnlyExpiredBillsToComeBack() throws Exception {
        DynamicObject outExpired = bill("fpy_storage_manage", "1", "1", PAST);
        DynamicObject outToday = bill("fpy_storage_manage", "1", "1", TODAY);
        DynamicObject outNoReturn = bill("fpy_storage_manage", "1", "2", PAST);
        DynamicObject outDone = bill("fpy_storage_manage", "2", "1", PAST);
        DynamicObject inExpired = bill("fpy_storage_in", "1", "1", PAST);
        DynamicObject inToday = bill("fpy_storage_in", "1", "1", TODAY);
        DynamicObject inNoReturn = bill("fpy_storage_in", "1", "2", PAST);
        DynamicObject inDone = bill("fpy_storage_in", "2", "1", PAST);

        // The task runs with a null parameter map and over every seeded bill at once.
        Driver.runTask(TASK, null);

        assertEquals("3", reload(outExpired).getString("billstatus"));
        // Only the stock-out entity gets the invalid reason filled in.
        assertEquals("到期未出库，系统自动作废", reload(outExpired).getString("fpy_invalid_reason"));
        assertEquals("3", reload(inExpired).getString("billstatus"));
        for (DynamicObject kept : new DynamicObject[] {outToday, outNoReturn, inToday, inNoReturn}) {
            assertEquals("1", reload(kept).getString("billstatus"));
        }
        assertEquals("2", reload(outDone).getString("billstatus"));
        assertEquals("2", reload(inDone).getString("billstatus"));
        // A bill left alone keeps an empty reason, not null.
        assertEquals("", reload(outToday).getString("fpy_invalid_reason"));
    }

    /** No expired stock-out bill does not stop the storage-in bills being voided. */
    @Test
    public void noExpiredStockOutStillVoidsStorageIn() throws Exception {
        DynamicObject inExpired = bill("fpy_storage_in", "1", "1", PAST);
        // Only a storage-in bill is seeded, so the stock-out query finds nothing; the storage-in
        // pass must still run.
        Driver.runTask(TASK, null);
        assertEquals("3", reload(inExpired).getString("billstatus"));
    }
}
