/*
 * Start initialisation: BillDataInitListPlugin on the dhc_billdatainit list, the publisher it
 * starts and the queue consumer, through the platform stand-in's host.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * Each test starts with reset data, the sample accessed bill and the dhc_billdatainit list open.
 */
class BillDataInitListPluginTest {

    /**
     * The distributed cache key where the publisher leaves one entry per accessed bill that has
     * bills to load; the test waits for the consumer to clear it.
     */
    private static final String CACHE_BILL_DATA = "cache_bill_data_4_init";

    private DynamicObject accessed;
    private FormView list;

    @BeforeEach
    void openList() {
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
        list = FormHost.openList("dhc_billdatainit");
    }

    /**
     * Reads initstatus from the store, not the list, so the asserted status is what the background
     * work has written.
     */
    private static String status(DynamicObject init) {
        return QueryServiceHelper.queryOne("dhc_billdatainit", "initstatus",
                new QFilter[] {new QFilter("id", "=", init.getPkValue())}).getString("initstatus");
    }

    /**
     * Reads the one dhc_datainitrecord of an accessed bill, with its counts, run status and finish
     * time.
     */
    private static DynamicObject record(DynamicObject billAccessed) {
        return QueryServiceHelper.queryOne("dhc_datainitrecord", "billtotal,initamount,saveamount,exestatus,finishtime",
                new QFilter[] {new QFilter("billaccessed", "=", billAccessed.getPkValue())});
    }

    @Test
    void yesInitialisesTheSelectedBillsDayByDayThroughTheQueue() throws InterruptedException {
        Date today = new Date();
        Date yesterday = DateUtils.addDays(today, -1);
        // Two sample bills, dated yesterday and today, so the run has to cover more than one day.
        TestData.expenseBill("EX-1", "B", yesterday);
        TestData.expenseBill("EX-2", "C", today);
        // An init row in status A, ready to be run.
        DynamicObject init = TestData.billDataInit(accessed, "A");
        // the same entity restricted to another company: no bills
        DynamicObject empty = TestData.save("dhc_billaccessed", "number", "demo_other", "name", "Other company",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "1",
                "datasourcefield", "company", "datasourcefieldtype", "BasedataProp", "value", "8002;");
        // Same entity but limited to company value "8002;", which none of the bills match.
        DynamicObject emptyInit = TestData.billDataInit(empty, "A");

        list.selectRows(init.getPkValue(), emptyInit.getPkValue());
        list.clickItem("toolbarap", "btn_execute");
        list.answerConfirm(MessageBoxResult.Yes);

        assertEquals("tip: 初始化进程已开始，你可关闭窗口，进程将持续执行。", list.getNotices().get(0));
        // A bill with nothing to load finishes at once: init D and record status B with a total of
        // 0.
        assertEquals("D", status(emptyInit));
        assertEquals(0, record(empty).getInt("billtotal"));
        assertEquals("B", record(empty).getString("exestatus"));
        // The bill with data is left running: init B and record status A, with both bills counted
        // up front.
        assertEquals("B", status(init));
        assertEquals("A", record(accessed).getString("exestatus"));
        assertEquals(2, record(accessed).getInt("billtotal"));
        // read back as the publisher reads it: times as text, the accessed bill's id as Long
        List<?> billData = SerializationUtils.fromJsonString(DhcDistributeCache.get(CACHE_BILL_DATA), List.class);
        Map<?, ?> entry = (Map<?, ?>) billData.get(0);
        assertEquals(1, billData.size());
        assertEquals(DateFormatUtils.format(DateUtils.truncate(yesterday, Calendar.DATE), "yyyy-MM-dd HH:mm:ss"),
                entry.get("cache_start_time"));
        assertEquals(accessed.getPkValue(), entry.get("cache_bill_accessed_id"));

        // The consumer works apart from the test thread, so the test polls until the init row
        // reaches D.
        assertTrue(TestData.await(() -> "D".equals(status(init))));
        DynamicObject record = record(accessed);
        assertEquals("B", record.getString("exestatus"));
        assertEquals(2, record.getInt("saveamount"));
        assertNotNull(record.getDate("finishtime"));
        // Both sample bills land in dhc_mybilllist, matching saveamount 2.
        assertEquals(2, QueryServiceHelper.query("dhc_mybilllist", "billno", null).size());
        assertTrue(TestData.await(() -> DhcDistributeCache.get(CACHE_BILL_DATA) == null));
    }

    @Test
    void asksFirstAndWarnsBeforeOverwritingARunOrDoneRow() {
        DynamicObject init = TestData.billDataInit(accessed, "A");
        // With no row selected, execute asks nothing.
        list.clickItem("toolbarap", "btn_execute");
        assertTrue(list.getConfirms().isEmpty());

        list.selectRows(init.getPkValue());
        list.clickItem("toolbarap", "btn_execute");
        assertEquals("请确认是否执行选中单据的数据初始化操作。", list.getConfirms().get(0)[0]);
        // Cancel leaves the row in A and writes no init record.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("A", status(init));
        assertTrue(QueryServiceHelper.query("dhc_datainitrecord", "id", null).isEmpty());

        // Adding a row already in D makes the second confirm carry the overwrite warning.
        DynamicObject done = TestData.billDataInit(accessed, "D");
        list.selectRows(init.getPkValue(), done.getPkValue());
        list.clickItem("toolbarap", "btn_execute");
        assertTrue(list.getConfirms().get(1)[0].contains("再次执行将覆盖原有的历史数据"));
    }
}
