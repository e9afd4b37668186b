/*
 * Rules of BillDataInitConsumer that initialisation rests on: each day's bills are synced and counted on
 * the newest initialisation record, the run finishes when the count reaches the bill total, and a
 * failing day is saved as an exception and ends the run in "C" or "E". The queue hands it messages as
 * here: onMessage with an acker.
 */
package kd.fi.dhc.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.TestData;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.hdc.cache.DhcDistributeCache;

class BillDataInitConsumerTest {

    /**
     * This cache key holds the set of bill_day_accessedId keys that are being initialised; seed
     * removes it so that a set left by another test cannot make a day look in flight.
     */
    private static final String CK_IN_FLIGHT = "cache_init_bill_and_date";

    /**
     * The acker records acked message ids; their count also numbers the ids that consume passes.
     */
    private final MessageAcker acker = new MessageAcker();
    private final Date today = new Date();
    private final Date yesterday = DateUtils.addDays(today, -1);
    private DynamicObject accessed;
    private DynamicObject init;

    @BeforeEach
    void seed() {
        TestData.reset();
        DhcDistributeCache.remove(CK_IN_FLIGHT);
        accessed = TestData.sampleAccessedBill();
        init = TestData.billDataInit(accessed, "B");
        // One bill yesterday and one today give each day its own bills to count.
        TestData.expenseBill("EX-1", "B", yesterday);
        TestData.expenseBill("EX-2", "C", today);
    }

    /**
     * Builds the message the queue would send for one day truncated to midnight, with the id
     * "msg-N", where N is the number of messages acked so far.
     */
    private void consume(Date day) {
        BillDataInitMessage message = new BillDataInitMessage(TestData.SAMPLE_BILL, DateUtils.truncate(day, Calendar.DATE),
                (Long) accessed.getPkValue());
        new BillDataInitConsumer().onMessage(message, "msg-" + acker.getAcked().size(), false, acker);
    }

    private static DynamicObject reload(DynamicObject object) {
        // The consumer writes to the database, not to the test's objects, so each check reads the
        // record again by primary key.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    @Test
    void finishesWhenInitAmountReachesBillTotalAndOverwritesIt() {
        // EX-3 gives today two bills, so the days count 1 + 2 = 3, more than the record's
        // billtotal of 2.
        TestData.expenseBill("EX-3", "C", today);
        DynamicObject record = TestData.initRecord(accessed, 2, 0, 0, "A", today);

        consume(yesterday);
        record = reload(record);
        // After yesterday only 1 of 2 bills is counted, so the run stays "A" and init stays "B".
        assertEquals(1, record.getInt("initamount"));
        assertEquals("A", record.getString("exestatus"));
        assertEquals("B", reload(init).getString("initstatus"));

        consume(today);
        record = reload(record);
        // Today brings the count to 3, which reaches the total of 2; billtotal is overwritten with
        // 3, the run ends "B", and init turns "D".
        assertEquals(3, record.getInt("billtotal"));
        assertEquals(3, record.getInt("saveamount"));
        assertEquals("B", record.getString("exestatus"));
        init = reload(init);
        assertEquals("D", init.getString("initstatus"));
        // init takes the run's start from the createtime of the newest record.
        assertEquals(record.getDate("createtime"), init.getDate("initbegintime"));
        assertEquals(3, QueryServiceHelper.query("dhc_mybilllist", "billno", null).size());
        // Each consume acks exactly once.
        assertEquals(2, acker.getAcked().size());
    }

    @Test
    void aFailingDayIsSavedAsAnExceptionAndEndsTheRunInCOrE() {
        DynamicObject record = TestData.initRecord(accessed, 2, 0, 0, "A", today);
        // Yesterday succeeds first, so the run has saved one bill before today fails.
        consume(yesterday);
        // the subject of the mapping is gone: the day's bills cannot be converted
        DynamicObject subjectMapping = BusinessDataServiceHelper.loadSingle("dhc_billmapping",
                new QFilter[] {new QFilter("number", "=", "billsubject")});
        subjectMapping.set("mappingnumber", "1");
        SaveServiceHelper.save(new DynamicObject[] {subjectMapping});
        consume(today);

        record = reload(record);
        String day = DateFormatUtils.format(today, "yyyy-MM-dd");
        assertEquals("C", record.getString("exestatus"));
        assertEquals(day, record.getString("failuretime_tag"));
        // The failing day still adds its bill to initamount (2) but nothing to saveamount (1), and
        // failuretime_tag names that day as yyyy-MM-dd.
        assertEquals(2, record.getInt("initamount"));
        assertEquals(1, record.getInt("saveamount"));
        assertEquals("C", reload(init).getString("initstatus"));
        DynamicObject exception = QueryServiceHelper.queryOne("dhc_initexception", "entitynumber,message,args,billaccessed",
                null);
        assertNotNull(exception);
        assertEquals(TestData.SAMPLE_BILL, exception.getString("entitynumber"));
        assertEquals(accessed.getPkValue(), exception.get("billaccessed"));
        // args carries only the failing day, as JSON under errorDate.
        assertEquals("{\"errorDate\":\"" + day + "\"}", exception.getString("args"));

        // a new run whose only day fails saves nothing
        DynamicObject rerun = TestData.initRecord(accessed, 1, 0, 0, "A", DateUtils.addMinutes(today, 1));
        consume(today);
        assertEquals("C", reload(rerun).getString("exestatus"));
        // Unlike the first run, which had saved a day and left init "C", this run saved nothing,
        // and init ends "E".
        assertEquals("E", reload(init).getString("initstatus"));
    }

    @Test
    void aDayStillInFlightIsAckedWithoutWorkAndKeepsEveryKey() {
        DynamicObject record = TestData.initRecord(accessed, 2, 0, 0, "A", today);
        String day = DateFormatUtils.format(yesterday, "yyyy-MM-dd");
        // A key is the bill entity, the day as yyyy-MM-dd and the accessed bill id joined by "_";
        // the second, unrelated key checks that other keys survive.
        Set<String> inFlight = Set.of(TestData.SAMPLE_BILL + "_" + day + "_" + accessed.getPkValue(), "other_" + day + "_1");
        DhcDistributeCache.put(CK_IN_FLIGHT, inFlight);

        consume(yesterday);
        // The in-flight day is neither counted nor synced, but it is still acked so the queue does
        // not send it again.
        assertEquals(0, reload(record).getInt("initamount"));
        assertEquals(1, acker.getAcked().size());
        // The set comes back whole, its own key included.
        assertEquals(inFlight, DhcDistributeCache.get(CK_IN_FLIGHT, Set.class));
    }
}
