/*
 * Test data for the jobs: a clean stand-in database and the records a job needs, saved through
 * the platform stand-in's ORM. The sample bill entity demo_expensebill is accessed as the bill
 * "demo_expensebill" with a field mapping of every kind.
 */
package kd.fi.dhc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormHost;
import kd.fi.dhc.enums.MappingTypeEnum;

public final class TestData {

    public static final String SAMPLE_BILL = "demo_expensebill";
    public static final long USER_ID = 7001L;
    public static final String STATUS_JSON = "{\"1\":\"A_Saved,B_Submitted\",\"2\":\"C_Audited,D_Paid\"}";

    private TestData() {
    }

    /** An empty database, the test user as current user, and that user and a company saved. */
    public static void reset() {
        Database.reset();
        FormHost.setUser(USER_ID);
        save("bos_user", "id", USER_ID, "number", "u01", "name", "Alice");
        save("bos_org", "id", 8001L, "number", "c01", "name", "Demo Company");
    }

    /** A new object of the entity with the given field / value pairs, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** The enabled, visible accessed bill of the sample entity, with its field mapping and subject. */
    public static DynamicObject sampleAccessedBill() {
        DynamicObject accessed = save("dhc_billaccessed", "number", SAMPLE_BILL, "name", "Expense bill",
                "accessedbillnew", SAMPLE_BILL, "accessedbill", SAMPLE_BILL, "enable", "1", "isvisible", "1");
        DynamicObject subject = BusinessDataServiceHelper.newDynamicObject("dhc_billsubject");
        subject.set("remark", "Expense-billno");
        DynamicObject row = new DynamicObject(subject.getDataEntityType().getEntryType("entryentity"));
        row.set("pretext", "Expense-");
        row.set("rulefieldid", "Bill number");
        row.set("mark", "billno");
        subject.getDynamicObjectCollection("entryentity").add(row);
        SaveServiceHelper.save(new DynamicObject[] {subject});
        String mapping = MappingTypeEnum.MAPPING.getValue();
        mapping(accessed, "billno", mapping, "billno", 1);
        mapping(accessed, "company", mapping, "company", 2);
        mapping(accessed, "applicant", mapping, "applicant", 3);
        mapping(accessed, "createtime", mapping, "createtime", 4);
        mapping(accessed, "billstatus", mapping, "billstatus", 5);
        mapping(accessed, "amount", mapping, "amount", 6);
        mapping(accessed, "billsubject", MappingTypeEnum.BILL_SUBJECT.getValue(), subject.getPkValue().toString(), 7);
        mapping(accessed, "reimbursestatus", MappingTypeEnum.MAPPINGAVALUE.getValue(), STATUS_JSON, 8);
        return accessed;
    }

    public static DynamicObject mapping(DynamicObject accessed, String number, String type, String mappingNumber, int sequence) {
        return save("dhc_billmapping", "name", number, "number", number, "mappingtype", type, "mappingname", mappingNumber,
                "mappingnumber", mappingNumber, "billnumber", accessed.getString("number"), "bill", accessed,
                "sequence", sequence);
    }

    /** A sample expense bill of the test user and company. */
    public static DynamicObject expenseBill(String billNo, String status, Date createTime) {
        return save(SAMPLE_BILL, "billno", billNo, "billstatus", status, "applicant", USER_ID, "creator", USER_ID,
                "company", 8001L, "amount", new BigDecimal("120.50"), "createtime", createTime);
    }

    /** A dhc_mybilllist row of the company for a source bill; without an accessed bill, of the sample entity. */
    public static DynamicObject myBill(String billNo, Object billId, DynamicObject accessed, long applicant,
                                       long creator, String status, Date createTime) {
        String entity = accessed == null ? SAMPLE_BILL : accessed.getString("accessedbillnew");
        return save("dhc_mybilllist", "billno", billNo, "billid", billId, "bill", entity, "billnew", entity,
                "billaccessed", accessed, "applicant", applicant, "creator", creator, "billstatus", status,
                "company", 8001L, "createtime", createTime);
    }

    /** The dhc_billdatainit row of an accessed bill of the sample entity, in the given status. */
    public static DynamicObject billDataInit(DynamicObject accessed, String status) {
        return save("dhc_billdatainit", "bill", SAMPLE_BILL, "billaccessed", accessed, "initstatus", status);
    }

    /** An initialisation record (dhc_datainitrecord) of an accessed bill of the sample entity. */
    public static DynamicObject initRecord(DynamicObject accessed, int billTotal, int initAmount, int saveAmount,
                                           String exeStatus, Date createTime) {
        return save("dhc_datainitrecord", "bill", SAMPLE_BILL, "billaccessed", accessed, "billtotal", billTotal,
                "initamount", initAmount, "saveamount", saveAmount, "exestatus", exeStatus, "createtime", createTime);
    }

    /** Waits up to ten seconds for work on other threads (the publisher, the queue); whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        return condition.getAsBoolean();
    }
}
