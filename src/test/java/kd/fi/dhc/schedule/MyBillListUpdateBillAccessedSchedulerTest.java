/*
 * The accessed-bill back-fill schedule: MyBillListUpdateBillAccessedScheduler.execute,
 * called as the platform's scheduler calls it.
 */
package kd.fi.dhc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.TestData;

/**
 * The schedule fills the billaccessed of my-bill rows that have none, matching their bill entity
 * name against the accessed bills' accessedbill.
 */
class MyBillListUpdateBillAccessedSchedulerTest {

    /**
     * Saves a my-bill row with the given bill entity name and accessed bill, which may be null.
     */
    private static void myBill(String billNo, String bill, DynamicObject accessed) {
        TestData.save("dhc_mybilllist", "billno", billNo, "bill", bill, "billaccessed", accessed, "reimbursestatus", "1");
    }

    @Test
    void fillsMissingAccessedBillsByTheirLayout() {
        TestData.reset();
        DynamicObject expense = TestData.sampleAccessedBill();
        // An entity name with a single quote, so the match must hold for a value with a quote in
        // it.
        DynamicObject quoted = TestData.save("dhc_billaccessed", "number", "q", "name", "Quoted", "accessedbill", "o'bill");
        DynamicObject other = TestData.save("dhc_billaccessed", "number", "other", "name", "Other", "accessedbill", "other");
        myBill("EX-1", TestData.SAMPLE_BILL, null);
        // A row that already has an accessed bill keeps it, though its entity matches the sample.
        myBill("EX-2", TestData.SAMPLE_BILL, other);
        myBill("EX-3", "o'bill", null);
        // No accessed bill names bos_user, so this row stays null.
        myBill("EX-4", "bos_user", null);

        new MyBillListUpdateBillAccessedScheduler().execute(RequestContext.get(), new HashMap<>());

        // Arrays.asList is used because the expected list holds null, which List.of rejects; the
        // comparison assumes rows come back in insert order.
        assertEquals(Arrays.asList(expense.getPkValue(), other.getPkValue(), quoted.getPkValue(), null),
                QueryServiceHelper.query("dhc_mybilllist", "billaccessed", null).stream()
                        .map(row -> row.get("billaccessed")).collect(Collectors.toList()));
    }
}
