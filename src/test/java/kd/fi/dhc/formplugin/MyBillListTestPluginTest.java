/*
 * Back-fill accessed bills: operation handledata of MyBillListTestPlugin on the list of
 * dhc_mybilllist, run through the platform stand-in's host.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Runs the list operation handledata against rows with and without an accessed-bill link, and
 * against a database made to reject the update.
 */
class MyBillListTestPluginTest {

    @Test
    void handledataFillsTheAccessedBillOfUnlinkedRows() {
        TestData.reset();
        // The accessed bill that the unlinked expense row is expected to receive.
        DynamicObject accessed = TestData.sampleAccessedBill();
        // A second accessed-bill entry, for dhc_operation, that the linked row already points to.
        DynamicObject other = TestData.save("dhc_billaccessed", "number", "dhc_operation", "name", "Operations",
                "accessedbillnew", "dhc_operation", "accessedbill", "dhc_operation", "enable", "1");
        long user = TestData.USER_ID;
        DynamicObject unlinked = TestData.myBill("EX-1", 1L, null, user, user, "A", new Date());
        DynamicObject linked = TestData.myBill("EX-2", 2L, other, user, user, "A", new Date());
        // A row with no accessed bill whose bill form is dhc_billsubject. It is expected to stay
        // unlinked.
        DynamicObject unknown = TestData.save("dhc_mybilllist", "billno", "X-1", "billnew", "dhc_billsubject");

        // The operation runs on a freshly opened list, after all three rows are saved.
        FormHost.openList("dhc_mybilllist").runOperation("handledata");

        assertEquals(accessed.getPkValue(), accessedOf(unlinked));
        // A row that already has a link keeps it and is not overwritten by the sample accessed
        // bill.
        assertEquals(other.getPkValue(), accessedOf(linked));
        assertNull(accessedOf(unknown));
    }

    /**
     * Reloads the row from the store, so the check sees what the operation saved rather than the
     * object held in the test.
     */
    private static Object accessedOf(DynamicObject myBill) {
        return BusinessDataServiceHelper.loadSingle(myBill.getPkValue(), "dhc_mybilllist").get("billaccessed_id");
    }

    @Test
    void aFailedUpdateIsShownToTheUser() {
        TestData.reset();
        TestData.sampleAccessedBill();
        TestData.myBill("EX-1", 1L, null, TestData.USER_ID, TestData.USER_ID, "A", new Date());
        FormView list = FormHost.openList("dhc_mybilllist");
        // The check constraint makes any update that sets fbillaccessed fail, forcing the
        // operation into its error path.
        Database.execute("ALTER TABLE t_dhc_mybilllist ADD CONSTRAINT ck_unlinked CHECK (fbillaccessed IS NULL)");
        try {
            list.runOperation("handledata");
        } finally {
            Database.execute("ALTER TABLE t_dhc_mybilllist DROP CONSTRAINT ck_unlinked");
        }
        // Only the last notice is checked; it carries the update error shown to the user.
        assertEquals("error: 更新我的报账-业务单据字段出错。", list.getNotices().get(list.getNotices().size() - 1));
    }
}
