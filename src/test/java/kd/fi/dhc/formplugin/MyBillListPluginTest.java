/*
 * The "my bills" list: MyBillListPlugin on the list of dhc_mybilllist, opened through the
 * platform stand-in's host. The data and the bill-kind check serve the report's tests too.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Tests the "my bills" list. A page shows the current user's rows with the current dealer, a
 * status text and an accessed bill filled in. The billno link opens the source bill in edit. The
 * row actions open viewers or the evaluation drawer only when their conditions hold. A bill-kind
 * search narrows the bill-type filter and its F7. seed and assertBillKindNarrowing are static and
 * package-visible so that the report tests reuse the same data and checks.
 */
class MyBillListPluginTest {

    /** Seeded: the sample accessed bill (kind K1), another enabled one (K2), my-bill rows, EX-1's bill. */
    record MyBills(DynamicObject accessed, DynamicObject other, DynamicObject kind, DynamicObject mine,
                   DynamicObject unlinked, DynamicObject bill) {
    }

    private MyBills data;
    private FormView list;

    @BeforeEach
    void openList() {
        // Seeding before each test resets the store, so every test sees the same rows.
        data = seed();
        list = FormHost.openList("dhc_mybilllist");
    }

    /**
     * Rows of the user: EX-2 (no accessed bill, applicant Bob, status C, 25 days old), EX-1 (status B,
     * in a process, 5 days old), OP-1 (of a disabled accessed bill); Bob's EX-9; custom field cf01
     * mapped to the sample bill's amount.
     */
    static MyBills seed() {
        TestData.reset();
        long user = TestData.USER_ID;
        // A second user who owns EX-9 and is the applicant on EX-2.
        long bob = 7002L;
        TestData.save("bos_user", "id", bob, "number", "u02", "name", "Bob");
        DynamicObject accessed = TestData.sampleAccessedBill();
        // An enabled accessed bill in kind K2, so the bill-type column built from all kinds has
        // two entries.
        DynamicObject other = TestData.save("dhc_billaccessed", "number", "dhc_operation", "name", "Operations",
                "accessedbillnew", "dhc_operation", "accessedbill", "dhc_operation", "enable", "1");
        // Disabled and also in K2; it never appears among the bill types, and OP-1 refers to it.
        DynamicObject disabled = TestData.save("dhc_billaccessed", "number", "dhc_billsubject", "name", "Old",
                "accessedbillnew", "dhc_billsubject", "accessedbill", "dhc_billsubject", "enable", "0");
        DynamicObject kind = kind("K1", accessed);
        kind("K2", other, disabled);
        DynamicObject bill = TestData.expenseBill("EX-1", "B", new Date());
        DynamicObject bill2 = TestData.expenseBill("EX-2", "C", new Date());
        DynamicObject unlinked = TestData.myBill("EX-2", bill2.getPkValue(), null, bob, user, "C", daysAgo(25));
        DynamicObject mine = TestData.myBill("EX-1", bill.getPkValue(), accessed, user, user, "B", daysAgo(5));
        TestData.myBill("OP-1", 3L, disabled, user, user, "A", daysAgo(5));
        TestData.myBill("EX-9", 9L, accessed, bob, bob, "A", daysAgo(5));
        // The workflow status of EX-1's bill, from which the list builds that row's current
        // dealer.
        TestData.save("wf_processstatus", "billid", bill.getPkValue().toString(), "entitynumber", TestData.SAMPLE_BILL,
                "currentnodename", "Department approval", "participantname", "Carol Smith");
        TestData.save("dhc_billmapping", "number", "cf01", "name", "Amount copy", "cusattribute", "C", "tag", "1");
        TestData.save("dhc_billmapping", "number", "cf01", "cusattribute", "C", "tag", "0",
                "billnumber", TestData.SAMPLE_BILL, "mappingnumber", "amount");
        return new MyBills(accessed, other, kind, mine, unlinked, bill);
    }

    /**
     * All entry rows are added before the single save, so the kind is stored once with every
     * accessed bill given.
     */
    private static DynamicObject kind(String number, DynamicObject... accessedBills) {
        DynamicObject kind = TestData.save("dhc_billclassification", "number", number);
        for (DynamicObject accessed : accessedBills) {
            DynamicObject row = new DynamicObject(kind.getDataEntityType().getEntryType("entryentity"));
            row.set("billaccessed", accessed);
            kind.getDynamicObjectCollection("entryentity").add(row);
        }
        SaveServiceHelper.save(new DynamicObject[] {kind});
        return kind;
    }

    static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    @Test
    void aPageHoldsTheUsersEnrichedRows() {
        // Only EX-2 and EX-1 are on the page; OP-1 and EX-9 are not. EX-2 has no process, so its
        // dealer is empty, and it gets the sample accessed bill although it was seeded with none.
        DynamicObjectCollection page = list.listPage(0, 20);
        assertEquals(2, page.size());
        DynamicObject unlinked = page.get(0);
        assertEquals(data.unlinked().getPkValue(), unlinked.getPkValue());
        assertEquals("", unlinked.getString("currentdealer"));
        assertEquals("Audited", unlinked.getString("billstatusext"));
        assertEquals(data.accessed().getPkValue(), unlinked.get("billaccessed_id"));
        DynamicObject mine = page.get(1);
        assertEquals("EX-1", mine.getString("billno"));
        // The dealer is the node name, " / " and the participant name shortened to four characters
        // here.
        assertEquals("Department approval / Caro", mine.getString("currentdealer"));
        assertEquals("Submitted", mine.getString("billstatusext"));
    }

    @Test
    void theBillnoLinkOpensTheSourceBillInEdit() {
        list.clickListHyperLink("billno", data.mine().getPkValue());
        FormView opened = list.getChild(TestData.SAMPLE_BILL);
        assertEquals(OperationStatus.EDIT, opened.getFormShowParameter().getStatus());
        assertEquals("EX-1", opened.getModel().getValue("billno"));

        // Once the row is deleted, its link opens no further form (still one) and only tips.
        DeleteServiceHelper.delete("dhc_mybilllist", new QFilter("id", "=", data.unlinked().getPkValue()).toArray());
        list.clickListHyperLink("billno", data.unlinked().getPkValue());
        assertEquals(1, list.getShownForms().size());
        assertTrue(list.getNotices().get(0).startsWith("tip: "));
    }

    @Test
    void viewImageAndFlowchartOpenTheViewersOrTip() {
        // The first viewimage finds no image record and tips; the second opens the viewer.
        // viewflow opens the flowchart for EX-1 and tips for EX-2, which has no process, so there
        // are two tips and two forms.
        list.selectRows(data.mine().getPkValue());
        list.runOperation("donothing-viewimage");
        TestData.save("bos_imageinfo", "billid", data.bill().getPkValue().toString(), "imageno", "IMG-1");
        list.runOperation("donothing-viewimage");
        list.runOperation("donothing-viewflow");
        list.selectRows(data.unlinked().getPkValue());
        list.runOperation("donothing-viewflow");

        assertEquals(2, list.getNotices().size());
        assertTrue(list.getNotices().stream().allMatch(notice -> notice.startsWith("tip: ")));
        FormShowParameter viewer = list.getShownForms().get(0);
        assertEquals("ssc_imageviewer", viewer.getFormId());
        assertEquals("IMG-1", viewer.getCustomParam("imageNo"));
        assertEquals(TestData.SAMPLE_BILL, viewer.getCustomParam("billType"));
        assertEquals("wf_flowchart", list.getShownForms().get(1).getFormId());
        assertEquals(2, list.getShownForms().size());
    }

    @Test
    void rowActionsNeedExactlyOneSelectedRow() {
        // No selection tips one way; two selected rows tip another way for both actions; exactly
        // one row lets doctrackup succeed.
        assertNull(list.runOperation("doctrackup"));
        list.selectRows(data.mine().getPkValue(), data.unlinked().getPkValue());
        assertNull(list.runOperation("doctrackdown"));
        assertNull(list.runOperation("evaluate"));
        list.selectRows(data.mine().getPkValue());
        assertTrue(list.runOperation("doctrackup").isSuccess());
        assertEquals(List.of("tip: 请选择一条数据。", "tip: 只能选择一条数据。", "tip: 只能选择一条数据。"), list.getNotices());
    }

    @Test
    void evaluateChecksEachPreconditionThenOpensTheDrawer() {
        // Each of the five runs before the drawer stops at a different condition (the evaluation
        // setting, an evaluating-data row and the row's two status fields), so five distinct tips
        // appear and no drawer opens.
        list.selectRows(data.mine().getPkValue());
        list.runOperation("evaluate");
        // The system parameter enableevaluate set to true, which clears the first condition.
        TestData.save("bos_sysparam", "appid", "83bfebc8000020ac", "orgid", 8001L, "key", "enableevaluate", "value", "true");
        list.runOperation("evaluate");
        evaluate("0", "1");
        TestData.save("som_evaluating_data", "billid", data.bill().getPkValue(), "status", "0");
        list.runOperation("evaluate");
        evaluate("0", "2");
        assertEquals(5, list.getNotices().stream().distinct().filter(notice -> notice.startsWith("tip: ")).count());
        assertTrue(list.getShownForms().isEmpty());

        // Evaluate status 1 with reimburse status 1 passes every condition, and the drawer gets
        // the source bill's id, type name and number.
        evaluate("1", "1");
        FormShowParameter drawer = list.getShownForms().get(0);
        assertEquals("som_evaluate_sidebar", drawer.getFormId());
        assertEquals(data.bill().getPkValue(), drawer.getCustomParam("billId"));
        assertEquals("Expense bill", drawer.getCustomParam("billTypeName"));
        assertEquals("EX-1", drawer.getCustomParam("billNo"));
        // Closing with "cancel" leaves the list alone; "success" refreshes it once and adds a
        // success notice as the sixth notice.
        list.closeShownForm("som_evaluate_sidebar", "cancel");
        assertEquals(0, list.getRefreshCount());
        list.closeShownForm("som_evaluate_sidebar", "success");
        assertEquals(1, list.getRefreshCount());
        assertTrue(list.getNotices().get(5).startsWith("success: "));
    }

    /**
     * Saves the two status fields on EX-1's row before running evaluate, so each call tries one
     * combination.
     */
    private void evaluate(String evaluateStatus, String reimburseStatus) {
        DynamicObject mine = data.mine();
        mine.set("evaluatestatus", evaluateStatus);
        mine.set("reimbursestatus", reimburseStatus);
        SaveServiceHelper.save(new DynamicObject[] {mine});
        list.runOperation("evaluate");
    }

    @Test
    void billKindsNarrowTheBillTypeFilterAndItsF7() {
        // The list passes its own field names; the report tests pass theirs to the same check.
        assertBillKindNarrowing(list, "billaccessed.id", "bill.id", data);
    }

    /**
     * The bill-type column offers the enabled types of all kinds; searching a kind narrows it and the
     * F7 to that kind's types (an empty kind: none) and clears the custom filter; no kind restores all.
     */
    static void assertBillKindNarrowing(FormView view, String typeField, String customField, MyBills data) {
        // The enabled accessed bills of all kinds; the disabled one in K2 is left out.
        List<Object> all = List.of(data.accessed().getPkValue(), data.other().getPkValue());
        assertEquals(all, typeItems(view, typeField));
        // A kind with no entry rows narrows both the column and the F7 to nothing.
        searchBillKind(view, customField, TestData.save("dhc_billclassification", "number", "K0").getPkValue());
        assertEquals(List.of(), typeItems(view, typeField));
        assertEquals(List.of(), f7Ids(view, typeField));
        searchBillKind(view, customField, data.kind().getPkValue());
        assertEquals(List.of(data.accessed().getPkValue()), typeItems(view, typeField));
        assertEquals(List.of(data.accessed().getPkValue()), f7Ids(view, typeField));
        // An empty kind id restores the full list.
        searchBillKind(view, customField, "");
        assertEquals(all, typeItems(view, typeField));
        assertEquals(all, f7Ids(view, typeField));
    }

    private static void searchBillKind(FormView view, String customField, Object kindId) {
        // A mutable map is needed because the search replaces the custom value list, and the check
        // below sees it reset to [""].
        Map<String, List<Object>> custom = new HashMap<>(Map.of("FieldName", List.of(customField), "Value", List.of("1")));
        SearchClickEvent search = new SearchClickEvent();
        search.getFilterValues().put("customfilter", List.of(custom));
        Map<String, List<Object>> common = Map.of("FieldName", List.of("billkind.id"),
                "Value", List.of(kindId.toString()));
        view.searchFilter(new FilterContainerSearchClickArgs(search, common));
        assertEquals(List.of(""), custom.get("Value"));
    }

    /**
     * Combo item values are accessed-bill ids held as strings, parsed to Long to compare with
     * primary keys.
     */
    private static List<Object> typeItems(FormView view, String typeField) {
        return view.getFilterColumns().stream().filter(column -> typeField.equals(column.getFieldName()))
                .flatMap(column -> ((CommonFilterColumn) column).getComboItems().stream())
                .map(item -> (Object) Long.valueOf(item.getValue())).toList();
    }

    /**
     * Opens the filter F7 and runs its filters against dhc_billaccessed to get the ids offered.
     * The disabled-record checkbox must be hidden.
     */
    private static List<Object> f7Ids(FormView view, String typeField) {
        BeforeFilterF7SelectEvent event = view.openFilterF7(typeField);
        assertEquals("false", event.getCustomParams().get("showDisabledCheckbox"));
        return QueryServiceHelper.query("dhc_billaccessed", "id", event.getQfilters().toArray(new QFilter[0]))
                .stream().map(row -> row.get("id")).toList();
    }
}
