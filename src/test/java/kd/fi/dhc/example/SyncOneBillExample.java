/*
 * Example of the host's part in "sync one bill": it seeds an accessed bill for the sample
 * entity with its field mapping and two sample bills, opens dhc_synbilldata through the platform
 * stand-in's host (from the "my bills" list, whose synbilldata operation opens it when no row is
 * selected), fills the bill type and one bill's number, clicks OK, and prints what the views
 * showed and the dhc_mybilllist row the sync wrote.
 */
package kd.fi.dhc.example;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

public class SyncOneBillExample {

    public static void main(String[] args) {
        TestData.reset();
        DynamicObject accessed = TestData.sampleAccessedBill();
        TestData.expenseBill("EX-0001", "B", new Date());
        TestData.expenseBill("EX-0002", "C", new Date());

        FormView list = FormHost.openList("dhc_mybilllist");
        list.runOperation("synbilldata");
        FormView view = list.getChild("dhc_synbilldata");
        view.setValue("billtype", accessed.getPkValue());
        view.setValue("billnumber", "EX-0002");
        view.click("btnok");

        System.out.println("returned to parent: " + view.getReturnData() + ", closed: " + view.isClosed());
        view.getNotices().forEach(notice -> System.out.println("sync form showed: " + notice));
        list.getNotices().forEach(notice -> System.out.println("list showed: " + notice));
        for (DynamicObject row : QueryServiceHelper.query("dhc_mybilllist",
                "billno,billstatus,billstatusext,reimbursestatus,billsubject,amount,applicant.name,company.name", null)) {
            System.out.println("dhc_mybilllist: " + row);
        }
    }
}
