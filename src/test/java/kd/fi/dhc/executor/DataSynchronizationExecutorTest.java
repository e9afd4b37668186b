/*
 * The rules DataSynchronizationExecutor writes "my bills" by, and the data-source restriction of
 * BillSyncServiceHelper that decides which bills a sync may take.
 */
package kd.fi.dhc.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.TestData;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.dhc.enums.MappingTypeEnum;
import kd.fi.dhc.helper.BillSyncServiceHelper;

class DataSynchronizationExecutorTest {

    private DynamicObject accessed;

    @BeforeEach
    void seed() {
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
    }

    /** One executor run over the bills' ids, in the given order. */
    private void sync(DynamicObject... bills) {
        // LinkedHashSet keeps the order the bills were given, so sync(before, after) reaches the
        // executor in that order, and a bill given twice is sent once.
        LinkedHashSet<Object> billIds = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        // The sample entity is passed as both the new and the old entity number, the sync type is
        // SYN_DATA, and isvisualized is null.
        new DataSynchronizationExecutor(accessed.getPkValue(), TestData.SAMPLE_BILL, TestData.SAMPLE_BILL,
                billIds, DataSynTypeEnum.SYN_DATA, null).execute();
    }

    private String evaluateStatus(DynamicObject bill) {
        // Assumes the bill already has exactly one row; queryOne finds it by billid.
        return QueryServiceHelper.queryOne("dhc_mybilllist", "evaluatestatus",
                new QFilter[] {new QFilter("billid", "=", bill.getPkValue())}).getString("evaluatestatus");
    }

    private DynamicObjectCollection myBills() {
        // No filter, so these are all the rows written so far.
        return QueryServiceHelper.query("dhc_mybilllist",
                "billid,billno,applicant,company,amount,billstatus,reimbursestatus,billnew,bill,billaccessed", null);
    }

    @Test
    void aSecondSyncUpdatesTheRowWithTheBillsNewValues() {
        DynamicObject bill = TestData.expenseBill("EX-1", "A", new Date());
        sync(bill);
        // STATUS_JSON lists A under "1", so a bill in status A gets reimburse status "1".
        assertEquals("1", myBills().get(0).getString("reimbursestatus"));

        bill.set("billstatus", "C");
        bill.set("billno", "EX-1B");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        sync(bill);

        DynamicObjectCollection rows = myBills();
        // The second sync finds the existing row by the bill and rewrites it, so there is still
        // one row and the new number EX-1B replaces EX-1.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(bill.getPkValue(), row.get("billid"));
        assertEquals("EX-1B", row.getString("billno"));
        assertEquals("C", row.getString("billstatus"));
        // C is listed under "2", so the reimburse status follows the new bill status.
        assertEquals("2", row.getString("reimbursestatus"));
        assertEquals(TestData.USER_ID, row.get("applicant"));
        assertEquals(8001L, row.get("company"));
        // compareTo ignores scale where BigDecimal.equals does not, so 120.50 read back as 120.5
        // still matches.
        assertEquals(0, row.getBigDecimal("amount").compareTo(bill.getBigDecimal("amount")));
        assertEquals(TestData.SAMPLE_BILL, row.get("billnew"));
        assertEquals(TestData.SAMPLE_BILL, row.get("bill"));
        assertEquals(accessed.getPkValue(), row.get("billaccessed"));
    }

    @Test
    void aStatusOutsideTheReimburseMappingLeavesItEmpty() {
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[] {new QFilter("number", "=", "reimbursestatus")});
        // The mapping now lists only D, so status A has no reimburse value and gets "" rather than
        // null.
        TestData.mapping(accessed, "reimbursestatus", MappingTypeEnum.MAPPINGAVALUE.getValue(), "{\"2\":\"D_Paid\"}", 8);
        sync(TestData.expenseBill("EX-2", "A", new Date()));
        assertEquals("", myBills().get(0).getString("reimbursestatus"));
    }

    @Test
    void aBillThatCannotBeConvertedRaisesKDExceptionAndWritesNothing() {
        // Maps a custom field to a field the sample entity does not have, so conversion fails and
        // the error names that field.
        TestData.mapping(accessed, "currency", MappingTypeEnum.MAPPING.getValue(), "nosuchfield", 9);
        DynamicObject bill = TestData.expenseBill("EX-3", "A", new Date());
        KDException error = assertThrows(KDException.class, () -> sync(bill));
        assertTrue(error.getMessage().contains("nosuchfield"));
        assertTrue(myBills().isEmpty());
    }

    @Test
    void aNewRowStartsEvaluationOnlyWithTheParameterOn() {
        DynamicObject before = TestData.expenseBill("EV-1", "A", new Date());
        sync(before);
        assertEquals("", evaluateStatus(before));

        // Turns on enableevaluate for company 8001, the company of both bills.
        TestData.save("bos_sysparam", "appid", "83bfebc8000020ac", "orgid", 8001L, "key", "enableevaluate", "value", "true");
        DynamicObject after = TestData.expenseBill("EV-2", "A", new Date());
        sync(before, after);
        // before already has its row, so the second sync leaves its evaluate status "" and only
        // the new row of after starts at INIT_STATE.
        assertEquals("", evaluateStatus(before));
        assertEquals(EvaluateStatusEnum.INIT_STATE.getStatus(), evaluateStatus(after));
    }

    @Test
    void aBatchWithABillThatFailsSavesNoRow() {
        DeleteServiceHelper.delete("dhc_billmapping", new QFilter[] {new QFilter("number", "=", "amount")});
        // amount now takes its value from billno: "501" can become an amount and "Z-500" cannot.
        TestData.mapping(accessed, "amount", MappingTypeEnum.MAPPING.getValue(), "billno", 6);
        DynamicObject converts = TestData.expenseBill("501", "A", new Date());
        DynamicObject fails = TestData.expenseBill("Z-500", "A", new Date());
        // The whole run fails, so no row is saved, not even the one for the bill that converts.
        assertThrows(KDException.class, () -> sync(converts, fails));
        assertTrue(myBills().isEmpty());
    }

    @Test
    void theDataSourceRestrictionFiltersByBasedataIdOrComboKey() {
        TestData.save("bos_org", "id", 8002L, "number", "c02", "name", "Other Company");
        DynamicObject other = TestData.expenseBill("EX-4", "B", new Date());
        // Moves EX-4 to the other company so the company filter has something to tell apart.
        other.set("company", 8002L);
        SaveServiceHelper.save(new DynamicObject[] {other});
        TestData.expenseBill("EX-5", "C", new Date());

        // With no data-source field configured there is no restriction and the filter is null.
        assertNull(BillSyncServiceHelper.getFilterListByAccessBillConf(accessed));
        accessed.set("datasourcefield", "company");
        accessed.set("datasourcefieldtype", "BasedataProp");
        // For a basedata field, the value is a list of ids each ending in ";": "8002;" keeps only
        // company 8002, which is EX-4.
        accessed.set("value", "8002;");
        assertEquals("EX-4", billNos(BillSyncServiceHelper.getFilterListByAccessBillConf(accessed)));
        accessed.set("datasourcefield", "billstatus");
        accessed.set("datasourcefieldtype", "ComboProp");
        // For a combo field, the value lists keys: "C;D;" keeps bill statuses C and D, which here
        // is EX-5, since EX-4 is in B.
        accessed.set("value", "C;D;");
        assertEquals("EX-5", billNos(BillSyncServiceHelper.getFilterListByAccessBillConf(accessed)));
    }

    private static String billNos(QFilter filter) {
        StringBuilder billNos = new StringBuilder();
        // Sorting by billno makes the joined string the same on every run.
        for (DynamicObject bill : QueryServiceHelper.query(TestData.SAMPLE_BILL, "billno", new QFilter[] {filter}, "billno")) {
            billNos.append(bill.getString("billno"));
        }
        return billNos.toString();
    }
}
