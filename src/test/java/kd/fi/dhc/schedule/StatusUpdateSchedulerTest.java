/*
 * The status update schedule: StatusUpdateScheduler.execute, called as the platform's
 * scheduler calls it, on my-bill rows of the sample entity whose source bills changed.
 */
package kd.fi.dhc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.TestData;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * Each test starts with an empty page-index cache entry and the sample accessed bill, then runs
 * the schedule as the platform would.
 */
class StatusUpdateSchedulerTest {

    /**
     * The cache key the schedule keeps its page index under between runs.
     */
    private static final String CK_PAGE_INDEX = "statusUpdateSch";
    private static final String INIT = EvaluateStatusEnum.INIT_STATE.getStatus();
    private static final String EVALUATING = EvaluateStatusEnum.EVALUATING_STATE.getStatus();

    private DynamicObject accessed;

    @BeforeEach
    void seed() {
        TestData.reset();
        // The page index lives in the JVM-wide cache; start as on a first run.
        DhcDistributeCache.remove(CK_PAGE_INDEX);
        accessed = TestData.sampleAccessedBill();
    }

    /** A source bill now in sourceStatus, and its my-bill row still holding storedStatus. */
    private DynamicObject myBill(String billNo, String storedStatus, String sourceStatus, String reimburseStatus) {
        // A null source status gives billid 999999, for which no source bill exists, making an
        // orphan row.
        Object billId = sourceStatus == null ? 999999L : TestData.expenseBill(billNo, sourceStatus, new Date()).getPkValue();
        // billstatusext "old" and evaluatestatus INIT are stored so the assertions can tell rows
        // the schedule rewrote from rows it left alone.
        return TestData.save("dhc_mybilllist", "billid", billId, "billno", billNo, "billnew", TestData.SAMPLE_BILL,
                "bill", TestData.SAMPLE_BILL, "billaccessed", accessed, "billstatus", storedStatus,
                "billstatusext", "old", "reimbursestatus", reimburseStatus, "evaluatestatus", INIT);
    }

    private static DynamicObject reload(DynamicObject myBill) {
        // queryOne gives null for a deleted row, which the orphan checks rely on.
        return QueryServiceHelper.queryOne("dhc_mybilllist", "billstatus,reimbursestatus,billstatusext,evaluatestatus",
                new QFilter[] {new QFilter("id", "=", myBill.getPkValue())});
    }

    /**
     * The four fields are compared as one list, so a failure shows all of them together.
     */
    private static void assertRow(String status, String reimburse, String name, String evaluate, DynamicObject myBill) {
        DynamicObject row = reload(myBill);
        assertNotNull(row);
        assertEquals(List.of(status, reimburse, name, evaluate), List.of(row.getString("billstatus"),
                row.getString("reimbursestatus"), row.getString("billstatusext"), row.getString("evaluatestatus")));
    }

    private static String evaluatingStatus(Object billId) {
        return QueryServiceHelper.queryOne("som_evaluating_data", "status",
                new QFilter[] {new QFilter("billid", "=", billId)}).getString("status");
    }

    /**
     * Loads the dhc_billmapping record by number and replaces its mappingnumber, which the
     * schedule reads on its next run.
     */
    private static void setMapping(String number, String mappingNumber) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("dhc_billmapping",
                new QFilter[] {new QFilter("number", "=", number)});
        mapping.set("mappingnumber", mappingNumber);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    private static void runSchedule() {
        new StatusUpdateScheduler().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void updatesChangedRowsDeletesOrphansAndStartsEvaluation() {
        // Cases: audited with an evaluation record, paid without one, submitted with one,
        // unchanged, an orphan with reimburse status 1, and an orphan with status 2.
        DynamicObject audited = myBill("EX-1", "A", "C", "1");
        DynamicObject paidNoEvaluation = myBill("EX-2", "B", "D", "1");
        DynamicObject submitted = myBill("EX-3", "A", "B", "0");
        DynamicObject unchanged = myBill("EX-4", "A", "A", "0");
        DynamicObject orphan = myBill("EX-5", "A", null, "1");
        DynamicObject finishedOrphan = myBill("EX-6", "C", null, "2");
        Object auditedBill = audited.get("billid");
        Object submittedBill = submitted.get("billid");
        TestData.save("som_evaluating_data", "billid", auditedBill, "status", INIT);
        TestData.save("som_evaluating_data", "billid", submittedBill, "status", INIT);

        runSchedule();

        // The audited row takes C, "2" and "Audited", and both it and its evaluation record move
        // to evaluating, with a wait-evaluate time set.
        assertRow("C", "2", "Audited", EVALUATING, audited);
        assertEquals(EVALUATING, evaluatingStatus(auditedBill));
        assertNotNull(QueryServiceHelper.queryOne("som_evaluating_data", "waitevaluatetime",
                new QFilter[] {new QFilter("billid", "=", auditedBill)}).getDate("waitevaluatetime"));
        // Paid gets reimburse status 2 but, with no evaluation record, its evaluate status stays
        // INIT.
        assertRow("D", "2", "Paid", INIT, paidNoEvaluation);
        // Submitted becomes "1" and its evaluation record stays INIT, so only the audited row
        // starts evaluation.
        assertRow("B", "1", "Submitted", INIT, submitted);
        assertEquals(INIT, evaluatingStatus(submittedBill));
        // An unchanged status leaves the row untouched, still "old".
        assertRow("A", "0", "old", INIT, unchanged);
        // The orphan with reimburse status 1 is deleted, while the one with status 2 is kept.
        assertNull(reload(orphan));
        assertNotNull(reload(finishedOrphan));
        // One short page resets the page index to 0.
        assertEquals(0, DhcDistributeCache.get(CK_PAGE_INDEX, Integer.class));
    }

    @Test
    void statusMappingDropsSuffixesAndBlanksAndLeavesUnmappedStatusesBlank() {
        // The mapping is JSON from reimburse code to a comma list of statuses; "A_Saved" counts as
        // A, the empty item between commas is ignored, and code 0 lists nothing.
        setMapping("reimbursestatus", "{\"0\":\"\",\"1\":\"A_Saved,,B\",\"2\":\"C\"}");
        DynamicObject saved = myBill("EX-1", "B", "A", "1");
        DynamicObject submitted = myBill("EX-2", "A", "B", "0");
        DynamicObject audited = myBill("EX-3", "A", "C", "1");
        DynamicObject paid = myBill("EX-4", "A", "D", "1");

        runSchedule();

        // Source status A is in the list for "1", so the row gets 1, with the name "Saved".
        assertRow("A", "1", "Saved", INIT, saved);
        assertRow("B", "1", "Submitted", INIT, submitted);
        assertRow("C", "2", "Audited", INIT, audited);
        // D is in no list, so reimburse status becomes a single space.
        assertRow("D", " ", "Paid", INIT, paid);
    }

    @Test
    void aBillTypeWithoutAUsableMappingKeepsTheRunGoing() {
        // With a mapping that is not JSON, status and name are still updated, but reimburse status
        // becomes a single space.
        setMapping("reimbursestatus", "not json");
        DynamicObject audited = myBill("EX-1", "A", "C", "1");
        runSchedule();
        assertRow("C", " ", "Audited", INIT, audited);

        // A billstatus mapping that names no field leaves the new row untouched, yet the run
        // completes without throwing.
        setMapping("billstatus", "nosuchfield");
        DynamicObject paid = myBill("EX-2", "A", "D", "1");
        runSchedule();
        assertRow("A", "1", "old", INIT, paid);
    }

    @Test
    void aFullPageAdvancesThePageIndexAndAShortOneWrapsIt() {
        // 100000 open rows of a bill type with no status mapping: read, left as they are.
        List<Object[]> rows = new ArrayList<>(100000);
        // 100000 rows, the count the test treats as one full page.
        for (long id = 1; id <= 100000; id++) {
            // Columns in insert order: fid, fbillid, fbillnew, freimbursestatus, fbillstatus;
            // "other_bill" has no mapping.
            rows.add(new Object[] {id, id, "other_bill", "0", "A"});
        }
        // Inserted by direct SQL in one batch, not through the service helpers.
        DB.executeBatch(DBRoute.of("fi"), "insert into t_dhc_mybilllist (fid, fbillid, fbillnew, freimbursestatus, fbillstatus)"
                + " values (?, ?, ?, ?, ?)", rows);

        runSchedule();
        // A full page moves the index on to 1.
        assertEquals(1, DhcDistributeCache.get(CK_PAGE_INDEX, Integer.class));

        // Removing those rows leaves page 1 empty for the next run.
        DB.executeBatch(DBRoute.of("fi"), "delete from t_dhc_mybilllist where fbillnew = ?", List.<Object[]>of(new Object[] {"other_bill"}));
        DynamicObject audited = myBill("EX-1", "A", "C", "1");
        runSchedule();
        // Page 1 is empty now: nothing is read there, and the next run starts again at page 0.
        assertRow("A", "1", "old", INIT, audited);
        assertEquals(0, DhcDistributeCache.get(CK_PAGE_INDEX, Integer.class));
        // A third run starts at page 0 and finds the row.
        runSchedule();
        assertRow("C", "2", "Audited", INIT, audited);
    }
}
