/*
 * MessagePublisher4Init, run as the init list starts it: an entry of cache_bill_data_4_init whose
 * times are not "yyyy-MM-dd HH:mm:ss" text is skipped without a status change, the others are sent
 * to the queue, and the cache entry is removed.
 */
package kd.fi.dhc.runnable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dhc.TestData;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * The publisher runs synchronously on the calling thread, but the init status is polled, since it
 * may change after run returns.
 */
class MessagePublisher4InitTest {

    /**
     * The cache key the publisher reads its entries from; after the run, nothing is stored under
     * it.
     */
    private static final String CACHE_BILL_DATA = "cache_bill_data_4_init";

    private static String status(DynamicObject init) {
        // Loads the init record from the store again, so the status reflects the publisher's work
        // and not the in-memory object.
        return BusinessDataServiceHelper.loadSingle(init.getPkValue(), "dhc_billdatainit").getString("initstatus");
    }

    /**
     * One cache entry: the entity name, start and finish times as text, and the accessed-bill id
     * that tells the entries apart.
     */
    private static Map<String, Object> entry(DynamicObject accessed, String startTime, String finishTime) {
        return Map.of("cache_bill_meta_number", TestData.SAMPLE_BILL, "cache_start_time", startTime,
                "cache_finish_time", finishTime, "cache_bill_accessed_id", accessed.getPkValue());
    }

    @Test
    void skipsAnEntryWithUnparsableTimesAndSendsTheOthers() throws InterruptedException {
        TestData.reset();
        DynamicObject accessed = TestData.sampleAccessedBill();
        // A second accessed bill over the same entity, so both entries differ only in accessed id
        // and times.
        DynamicObject other = TestData.save("dhc_billaccessed", "number", "demo_other", "name", "Other",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "1");
        DynamicObject init = TestData.billDataInit(accessed, "B");
        DynamicObject otherInit = TestData.billDataInit(other, "B");
        Date now = new Date();
        TestData.expenseBill("EX-1", "B", now);
        TestData.initRecord(accessed, 1, 0, 0, "A", now);
        // This record is kept so its initamount can be checked after the skipped entry.
        DynamicObject otherRecord = TestData.initRecord(other, 1, 0, 0, "A", now);
        // Midnight of today, formatted in the pattern the publisher parses.
        String today = DateFormatUtils.format(DateUtils.truncate(now, Calendar.DATE), "yyyy-MM-dd HH:mm:ss");
        // The first entry's start time uses slashes instead of the pattern; putting it first shows
        // that skipping it does not stop the entry after it.
        DhcDistributeCache.put(CACHE_BILL_DATA, List.of(entry(other, "2026/01/01", today), entry(accessed, today, today)));

        new MessagePublisher4Init().run();

        assertNull(DhcDistributeCache.get(CACHE_BILL_DATA));
        // The valid entry's init moves to D once its message is handled.
        assertTrue(TestData.await(() -> "D".equals(status(init))));
        // The skipped entry leaves its init at B and its record's amount at 0.
        assertEquals("B", status(otherInit));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(otherRecord.getPkValue(), "dhc_datainitrecord").getInt("initamount"));
    }
}
