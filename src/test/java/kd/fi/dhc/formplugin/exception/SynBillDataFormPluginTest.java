/*
 * Sync one bill: SynBillDataFormPlugin on dhc_synbilldata, opened from the "my bills"
 * list through the platform stand-in's host.
 */
package kd.fi.dhc.formplugin.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Every test opens the list and runs synbilldata with nothing selected, which opens
 * dhc_synbilldata as a child view; all input goes through that form.
 */
class SynBillDataFormPluginTest {

    private DynamicObject accessed;
    private FormView list;
    /**
     * The sync form fetched from the list; its notices, return data and closed flag are what the
     * tests check.
     */
    private FormView form;

    @BeforeEach
    void openForm() {
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
        list = FormHost.openList("dhc_mybilllist");
        // With no selection, this run opens the sync form, so getChild on the next line has a view
        // to return.
        list.runOperation("synbilldata");
        form = list.getChild("dhc_synbilldata");
    }

    /**
     * Reads every my-bill row without a filter; after the reset, any row here comes from the form.
     */
    private DynamicObjectCollection myBills() {
        return QueryServiceHelper.query("dhc_mybilllist",
                "billno,billstatus,billstatusext,reimbursestatus,billsubject,billkind,creator,billaccessed", null);
    }

    @Test
    void syncsTheBillIntoMyBillsAndClosesWithTrue() {
        // Two bills exist but only EX-2 is requested, and the single-row assertion shows that only
        // the named number is synced.
        TestData.expenseBill("EX-1", "B", new Date());
        TestData.expenseBill("EX-2", "C", new Date());
        // A classification whose entry row points at the accessed bill; the synced row's billkind
        // is expected to be this classification's pk.
        DynamicObject kind = TestData.save("dhc_billclassification", "number", "K1", "name", "Travel");
        DynamicObject kindRow = new DynamicObject(kind.getDataEntityType().getEntryType("entryentity"));
        kindRow.set("billaccessed", accessed);
        kind.getDynamicObjectCollection("entryentity").add(kindRow);
        SaveServiceHelper.save(new DynamicObject[] {kind});

        // billtype takes the accessed-bill pk, not an entity name.
        form.setValue("billtype", accessed.getPkValue());
        form.setValue("billnumber", "EX-2");
        form.click("btnok");

        DynamicObjectCollection rows = myBills();
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("EX-2", row.getString("billno"));
        assertEquals("C", row.getString("billstatus"));
        // Source status C is expected to give the name "Audited" and reimburse status "2".
        assertEquals("Audited", row.getString("billstatusext"));
        assertEquals("2", row.getString("reimbursestatus"));
        assertEquals("Expense-EX-2", row.getString("billsubject"));
        assertEquals(kind.getPkValue(), row.get("billkind"));
        // The creator is the context user from TestData.
        assertEquals(TestData.USER_ID, row.get("creator"));
        // The form hands back "true" and closes, the return value the list reacts to when it
        // clears and refreshes.
        assertEquals("true", form.getReturnData());
        assertTrue(form.isClosed());
        assertTrue(list.getNotices().contains("success: 同步数据成功。"));
    }

    @Test
    void tipsForAnEmptyBillTypeOrNumber() {
        // With both fields empty, the tip about the bill type comes first; once billtype is set,
        // the second tip is about the number, and the form stays open.
        form.click("btnok");
        assertEquals("tip: 请填写“业务单据”。", form.getNotices().get(0));
        form.setValue("billtype", accessed.getPkValue());
        form.click("btnok");
        assertEquals("tip: 请填写“单据编码”。", form.getNotices().get(1));
        assertFalse(form.isClosed());
    }

    @Test
    void anUnknownNumberNamesTheBillTypeAndNumber() {
        form.setValue("billtype", accessed.getPkValue());
        form.setValue("billnumber", "NO-SUCH");
        form.click("btnok");
        // The tip names the accessed bill by its name, "Expense bill", and quotes the number as
        // typed.
        assertEquals("tip: “Expense bill”不存在单据编号为“NO-SUCH”的单据。", form.getNotices().get(0));
        assertTrue(myBills().isEmpty());
    }

    @Test
    void aBillOutsideTheDataSourceRestrictionDoesNotExist() {
        // A second company, 8002, is the only value the data source restriction allows: the
        // company field as a base-data property with the value "8002;".
        TestData.save("bos_org", "id", 8002L, "number", "c02", "name", "Other Company");
        accessed.set("datasourcefield", "company");
        accessed.set("datasourcefieldtype", "BasedataProp");
        accessed.set("value", "8002;");
        SaveServiceHelper.save(new DynamicObject[] {accessed});
        // The test expects EX-3 to fall outside that restriction, so the lookup reports it as
        // missing and nothing is synced.
        TestData.expenseBill("EX-3", "A", new Date());

        form.setValue("billtype", accessed.getPkValue());
        form.setValue("billnumber", "EX-3");
        form.click("btnok");
        assertTrue(form.getNotices().get(0).contains("不存在单据编号为“EX-3”的单据"));
        assertTrue(myBills().isEmpty());
    }

    @Test
    void aBillTypeWithoutNumberPropertyIsRefused() {
        // An accessed bill over bos_user, an entity the test expects to lack a bill number
        // property; this gives an error notice, not a tip.
        DynamicObject users = TestData.save("dhc_billaccessed", "number", "bos_user", "name", "Users",
                "accessedbillnew", "bos_user", "accessedbill", "bos_user", "enable", "1");
        form.setValue("billtype", users.getPkValue());
        form.setValue("billnumber", "u01");
        form.click("btnok");
        assertEquals("error: 业务单据无单据编号属性。", form.getNotices().get(0));
    }
}
