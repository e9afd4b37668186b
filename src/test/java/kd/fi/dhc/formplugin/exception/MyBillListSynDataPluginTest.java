/*
 * Sync selected my bills: the synbilldata operation of MyBillListSynDataPlugin on the
 * "my bills" list.
 */
package kd.fi.dhc.formplugin.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/**
 * Each test starts from a reset store with the sample accessed bill registered and the my-bills
 * list open, so notices, selection and refresh count begin empty.
 */
class MyBillListSynDataPluginTest {

    /**
     * The accessed-bill record whose primary key the executor in synced is given as its first
     * argument.
     */
    private DynamicObject accessed;
    /**
     * The list view that every test acts on; the assertions read notices, the selection and the
     * refresh count from it.
     */
    private FormView list;

    @BeforeEach
    void openList() {
        // The reset comes before the sample is created, so later queries with a null filter see
        // only rows this test makes.
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
        list = FormHost.openList("dhc_mybilllist");
    }

    /** The bill synced into "my bills" as the sync form would; the my-bill row's id. */
    private Object synced(DynamicObject bill) {
        // The executor gets the accessed-bill id, the sample entity name twice, a set holding one
        // bill pk, the SYN_DATA type and null; once execute returns, the my-bill row can be found
        // by its billid.
        new DataSynchronizationExecutor(accessed.getPkValue(), TestData.SAMPLE_BILL, TestData.SAMPLE_BILL,
                Set.of(bill.getPkValue()), DataSynTypeEnum.SYN_DATA, null).execute();
        return QueryServiceHelper.queryOne("dhc_mybilllist", "id", new QFilter[] {new QFilter("billid", "=", bill.getPkValue())})
                .get("id");
    }

    @Test
    void selectedRowsAreSyncedAgainFromTheirSourceBills() {
        DynamicObject bill = TestData.expenseBill("EX-1", "A", new Date());
        Object myBillId = synced(bill);
        // The source bill moves to status D only after the first sync and is saved, so the
        // assertions below pass only if the operation reads the source bill again.
        bill.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        list.selectRows(myBillId);
        list.runOperation("synbilldata");

        // A null filter is enough here because the reset left this single my-bill row.
        DynamicObject row = QueryServiceHelper.queryOne("dhc_mybilllist", "billstatus,billstatusext,reimbursestatus", null);
        assertEquals("D", row.getString("billstatus"));
        // Status D is expected to give the name "Paid" and reimburse status "2", though the first
        // sync stored the earlier status.
        assertEquals("Paid", row.getString("billstatusext"));
        assertEquals("2", row.getString("reimbursestatus"));
        assertTrue(list.getNotices().contains("success: 同步数据成功。"));
        // One refresh follows the successful operation.
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void withoutSelectionTheSyncFormOpensAndItsTrueReturnClearsAndRefreshes() {
        // With no rows selected, the operation opens the sync form rather than syncing anything.
        list.runOperation("synbilldata");
        assertEquals("dhc_synbilldata", list.getShownForms().get(0).getFormId());
        assertEquals(ShowType.NonModal, list.getShownForms().get(0).getOpenStyle().getShowType());

        // A row is selected before the form closes so that clearing the selection can be seen; the
        // close with return value "true" clears it and refreshes the list a second time.
        list.selectRows(TestData.expenseBill("EX-2", "A", new Date()).getPkValue());
        list.closeShownForm("dhc_synbilldata", "true");
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(2, list.getRefreshCount());
    }

    @Test
    void tooManyRowsGiveATipAndAFailingSyncAnError() {
        // The ids 1 to 1001 are arbitrary longs; only their count, one over the 1000 in the tip,
        // matters.
        Object[] pks = new Object[1001];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = (long) i + 1;
        }
        list.selectRows(pks);
        list.runOperation("synbilldata");
        assertEquals("tip: 选择的数据超过1000条，请减少数据量。", list.getNotices().get(0));

        DynamicObject bill = TestData.expenseBill("EX-3", "A", new Date());
        Object myBillId = synced(bill);
        // Deleting the source bill after its sync leaves a my-bill row with no source, so the
        // second run fails.
        DeleteServiceHelper.delete(TestData.SAMPLE_BILL, new QFilter[] {new QFilter("id", "=", bill.getPkValue())});
        list.selectRows(myBillId);
        list.runOperation("synbilldata");
        // The tip from the first run holds index 0, so the error is the second notice; it starts
        // with the entity name and the deleted bill's pk.
        assertTrue(list.getNotices().get(1).startsWith("error: demo_expensebill " + bill.getPkValue()));
    }
}
