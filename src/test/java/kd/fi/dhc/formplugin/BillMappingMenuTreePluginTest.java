/*
 * The mapping tree: BillMappingMenuTreePlugin on dhc_billmappingtree, opened through the
 * platform stand-in's host over the "dhc" app, its extension and their custom menus.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.enums.MappingTypeEnum;

/**
 * Each test opens dhc_mybilllist's mapping tree over app1ext's menus. The sample bill has its
 * standard mapping rows, and demo_travel has one saved row named destination.
 */
class BillMappingMenuTreePluginTest {

    private static final String ENTRY = "entryentity";
    private static final String TREE = "menutreeview";
    private static final String TRAVEL = "demo_travel";
    /**
     * Row indexes in the sample bill's mapping order: billno 0, company 1, applicant 2, createtime
     * 3, billstatus 4, amount 5, billsubject 6, reimbursestatus 7.
     */
    private static final int BILLSTATUS_ROW = 4;
    private static final int SUBJECT_ROW = 6;
    private static final int REIMBURSE_ROW = 7;

    private DynamicObject accessed;
    private FormView form;
    /**
     * Raised on every menu save, so menus get ascending seq values in the order they are declared.
     */
    private int menuSeq;

    @BeforeEach
    void openTree() {
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
        TestData.save("bos_devportal_bizapp", "id", "app1", "number", "dhc", "name", "My bills");
        TestData.save("bos_devportal_bizapp", "id", "app1ext", "number", "dhc_ext", "name", "My bills ext",
                "devtype", "2", "parent", "app1");
        // Only m1, whose number ends in "#customized", shows under the root. Of its children, c3
        // is hidden and c9 sits under m0, so the tree shows c1 and c2 only.
        menu("m0", "home", "Home", "app1ext", null, null, "true");
        menu("m1", "bills#customized", "Expenses", "app1ext", null, null, "true");
        // c1 opens dhc_menubill, but its parameter names the sample bill, and that is the form
        // whose mappings the tree loads.
        menu("c1", "c1", "Expense claim", "m1", "dhc_menubill", "{\"form\":\"" + TestData.SAMPLE_BILL + "\"}", "true");
        menu("c2", "c2", "Travel claim", "m1", TRAVEL, null, "true");
        menu("c3", "c3", "Hidden claim", "m1", TRAVEL, null, "false");
        menu("c9", "c9", "Home claim", "m0", TRAVEL, null, "true");
        TestData.save("dhc_billmapping", "name", "destination", "number", "destination", "mappingtype", "A",
                "billnumber", TRAVEL, "sequence", 1);
        form = FormHost.openForm("dhc_billmappingtree");
    }

    /**
     * Saves one menu of app1ext with the given parent, form, parameter and visibility.
     */
    private void menu(String id, String number, String name, String parent, String formNumber, String parameter,
                      String visible) {
        TestData.save("bos_devportal_appmenu", "app", "app1ext", "menuid", id, "number", number, "name", name,
                "parentid", parent, "formnumber", formNumber, "parameter", parameter, "visible", visible,
                "seq", menuSeq++);
    }

    /**
     * Reads one field of every entry row, in grid order.
     */
    private List<String> column(String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : form.getModel().getEntryEntity(ENTRY)) {
            values.add(row.getString(field));
        }
        return values;
    }

    /**
     * Reads the saved mapping row of one bill by its number.
     */
    private DynamicObject stored(String billNumber, String number) {
        return QueryServiceHelper.queryOne("dhc_billmapping", "mappingname,mappingnumber",
                new QFilter[] {new QFilter("billnumber", "=", billNumber), new QFilter("number", "=", number)});
    }

    /**
     * Selects a row, opens its picker and returns what dhc_proptree would: alias as the shown
     * name, mark as the stored number.
     */
    private void pickField(int row, String alias, String mark) {
        form.selectEntryRows(ENTRY, row);
        form.click("mappingname");
        form.closeShownForm("dhc_proptree", Map.of("alias", alias, "mark", mark));
    }

    @Test
    void opensTheCustomMenusAndSwitchesFormsByTreeClick() {
        TreeView tree = form.getControl(TREE);
        TreeNode root = tree.getNode("app1ext");
        assertEquals(1, root.getChildren().size());
        TreeNode expenses = root.getChildren().get(0);
        assertEquals("Expenses", expenses.getText());
        assertEquals(2, expenses.getChildren().size());
        assertEquals("c2", expenses.getChildren().get(1).getId());
        // Focus starts on the first visible leaf, c1, so the grid opens on the sample bill's eight
        // rows.
        assertEquals("c1", tree.getTreeState().getFocusNode().get("id"));
        assertEquals(List.of("billno", "company", "applicant", "createtime", "billstatus", "amount", "billsubject",
                "reimbursestatus"), column("number"));

        // clickTreeNode returns true when the switch goes ahead. A leaf loads its form's rows,
        // while the non-leaf m1 empties the grid and leaves the model unchanged.
        assertTrue(form.clickTreeNode(TREE, "m1", "c2"));
        assertEquals(List.of("destination"), column("number"));
        assertTrue(form.clickTreeNode(TREE, "app1ext", "m1"));
        assertTrue(form.getModel().getEntryEntity(ENTRY).isEmpty());
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void unsavedEditsAskBeforeSwitchingThenYesSavesAndNoDrops() {
        pickField(0, "Number", "number");
        // An unsaved pick stops the switch (false) and asks whether to save.
        assertFalse(form.clickTreeNode(TREE, "m1", "c2"));
        assertEquals("Expense claim映射配置数据已改变，是否保存？", form.getConfirms().get(0)[0]);
        // Yes saves the pick, then finishes the switch to c2.
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("number", stored(TestData.SAMPLE_BILL, "billno").getString("mappingnumber"));
        assertEquals(List.of("destination"), column("number"));

        form.selectEntryRows(ENTRY, 0);
        form.setValue("mappingname", "City", 0);
        assertFalse(form.clickTreeNode(TREE, "m1", "c1"));
        // No drops the edit and still switches, so destination's stored name stays the seeded "".
        form.answerConfirm(MessageBoxResult.No);
        assertEquals("", stored(TRAVEL, "destination").getString("mappingname"));
        assertEquals("billno", column("number").get(0));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void searchStepsThroughTheHitsAndTipsWithoutOne() {
        // Each search moves to the next visible leaf matching the text: c1, then c2, then back to
        // c1. The hidden c3 is never a hit.
        form.search("searchap", "claim");
        assertEquals("billno", column("number").get(0));
        form.search("searchap", "claim");
        assertEquals(List.of("destination"), column("number"));
        form.search("searchap", "claim");
        assertEquals("billno", column("number").get(0));
        TreeView tree = form.getControl(TREE);
        assertEquals("c1", tree.getTreeState().getFocusNode().get("id"));
        // Only c3 matches "Hidden", and it is not shown, so a not-found tip appears.
        form.search("searchap", "Hidden");
        assertEquals("tip: 未找到相关节点。", form.getNotices().get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theMappingButtonOpensThePopUpOfTheRowTypeAndTakesItsReturn() {
        // A plain row opens dhc_proptree with the bill's key and name; the return fills
        // mappingname and mappingnumber.
        form.selectEntryRows(ENTRY, 0);
        form.click("mappingname");
        FormShowParameter propTree = form.getShownForms().get(0);
        assertEquals("dhc_proptree", propTree.getFormId());
        assertEquals(TestData.SAMPLE_BILL, propTree.getCustomParam("entityKey"));
        assertEquals("Sample expense bill", propTree.getCustomParam("entityName"));
        form.closeShownForm("dhc_proptree", Map.of("alias", "Number", "mark", "number"));
        assertEquals("Number", column("mappingname").get(0));
        assertEquals("number", column("mappingnumber").get(0));

        // The subject row opens dhc_billsubject instead, with the entry name.
        form.selectEntryRows(ENTRY, SUBJECT_ROW);
        form.click("mappingname");
        FormView subject = form.getChild("dhc_billsubject");
        assertEquals("Expense bill", subject.getFormShowParameter().getCustomParam("entryName"));
        subject.setValue("posttext", "-end", 0);
        subject.click("ok");
        assertEquals("Expense-Bill number-end", column("mappingname").get(SUBJECT_ROW));
        // The stored mapping number is the id that the subject form returns.
        assertEquals(((Map<String, String>) subject.getReturnData()).get("id"), column("mappingnumber").get(SUBJECT_ROW));

        // The reimburse-status row opens dhc_reimbursestatumapping, passing billstatus, the
        // billstatus row's mapping number.
        form.selectEntryRows(ENTRY, REIMBURSE_ROW);
        form.click("mappingname");
        FormShowParameter status = form.getShownForms().get(2);
        assertEquals("dhc_reimbursestatumapping", status.getFormId());
        assertEquals("billstatus", status.getCustomParam("paramNumber"));
        String json = "{\"0\":\"A_Saved\",\"2\":\"C_Audited,D_Paid\"}";
        // Each JSON key picks a status group. Only the part after the underscore of each item is
        // shown, e.g. "C_Audited,D_Paid" shows as Audited and Paid, while the JSON itself is
        // stored.
        form.closeShownForm("dhc_reimbursestatumapping", Map.of("mappingNumber", json));
        assertEquals("（未提交：Saved；已完成：Audited，Paid；）", column("mappingname").get(REIMBURSE_ROW));
        assertEquals(json, column("mappingnumber").get(REIMBURSE_ROW));
    }

    @Test
    void aNewBillStatusMappingEmptiesTheReimburseStatusRowWhichThenNeedsIt() {
        // A new billstatus mapping empties the reimburse-status row, which was built on the old
        // one.
        pickField(BILLSTATUS_ROW, "Status", "status");
        assertEquals("", column("mappingname").get(REIMBURSE_ROW));
        assertEquals("", column("mappingnumber").get(REIMBURSE_ROW));

        // With billstatus unmapped, the reimburse picker refuses with a tip. The one shown form is
        // pickField's property tree.
        form.setValue("mappingnumber", "", BILLSTATUS_ROW);
        form.selectEntryRows(ENTRY, REIMBURSE_ROW);
        form.click("mappingname");
        assertEquals("tip: 在设置报账状态之前，请先配置单据状态的映射字段。", form.getNotices().get(0));
        assertEquals(1, form.getShownForms().size());
    }

    @Test
    void loadingAFormWhoseReimburseStatusRowComesFirstKeepsIt() {
        // Saving reimbursestatus with sequence 0 and reloading puts it first. Its value must
        // survive the load instead of being wiped by the billstatus rule.
        String shown = column("mappingnumber").get(REIMBURSE_ROW);
        DynamicObject reimburse = BusinessDataServiceHelper.loadSingle("dhc_billmapping",
                new QFilter[] {new QFilter("number", "=", "reimbursestatus")});
        reimburse.set("sequence", 0);
        SaveServiceHelper.save(new DynamicObject[] {reimburse});
        form.clickTreeNode(TREE, "m1", "c2");
        form.clickTreeNode(TREE, "m1", "c1");
        assertEquals("reimbursestatus", column("number").get(0));
        assertEquals(shown, column("mappingnumber").get(0));
    }

    @Test
    void clearEmptiesTheSelectedRowOrTipsWithNone() {
        // With no row selected, clear returns false and tips.
        assertFalse(form.clickItem("toolbarap", "btnclear"));
        assertEquals("tip: 请先在右表中选中一行数据。", form.getNotices().get(0));
        form.selectEntryRows(ENTRY, 1);
        assertTrue(form.clickItem("toolbarap", "btnclear"));
        // Clear writes a single space into both fields of the row.
        assertEquals(" ", column("mappingname").get(1));
        assertEquals(" ", column("mappingnumber").get(1));
    }

    @Test
    void saveRefusesEachMissingRequiredMapping() {
        // The required rows. amount is not among them and may be saved blank.
        List<String> required = List.of("billno", "company", "applicant", "createtime", "billstatus", "billsubject",
                "reimbursestatus");
        DynamicObjectCollection rows = form.getModel().getEntryEntity(ENTRY);
        for (String number : required) {
            DynamicObject row = rows.get(column("number").indexOf(number));
            String name = row.getString("mappingname");
            // A single space counts as empty. The tip names the row's number, and the name is
            // restored before the next round.
            row.set("mappingname", " ");
            form.clickItem("toolbarap", "btnsave");
            assertEquals("tip: [" + number + "]字段，单据字段及字段内容不可为空。", form.getNotices().get(form.getNotices().size() - 1));
            row.set("mappingname", name);
        }
        // A subject mapping number of "0" is refused too, adding one more tip.
        rows.get(SUBJECT_ROW).set("mappingnumber", "0");
        form.clickItem("toolbarap", "btnsave");
        assertEquals(required.size() + 1, form.getNotices().size());
        rows.get(SUBJECT_ROW).set("mappingnumber", "7");
        // A valid subject id and a blank amount make the save succeed, storing amount's name as
        // "".
        rows.get(5).set("mappingname", "");
        form.clickItem("toolbarap", "btnsave");
        assertEquals("success: 保存映射配置成功。", form.getNotices().get(required.size() + 1));
        assertEquals("", stored(TestData.SAMPLE_BILL, "amount").getString("mappingname"));

        // With the stored amount row gone, save reports the missing field instead of writing it.
        DeleteServiceHelper.delete("dhc_billmapping",
                new QFilter[] {new QFilter("number", "=", "amount")});
        form.clickItem("toolbarap", "btnsave");
        assertEquals("error: “amount”字段不存在，请检查列表字段设置，或刷新后重试。", form.getNotices().get(form.getNotices().size() - 1));
    }

    @Test
    void saveWritesRowsAndSubjectTogetherOrNeither() {
        form.selectEntryRows(ENTRY, SUBJECT_ROW);
        form.click("mappingname");
        FormView subject = form.getChild("dhc_billsubject");
        subject.setValue("posttext", "-end", 0);
        subject.click("ok");
        pickField(0, "REFUSED", "number");
        // A check constraint makes the mapping save fail. It is dropped in finally so that later
        // tests can write the table.
        Database.execute("ALTER TABLE t_dhc_billmapping ADD CONSTRAINT ck_refused CHECK (fmappingname <> 'REFUSED')");
        try {
            form.clickItem("toolbarap", "btnsave");
        } finally {
            Database.execute("ALTER TABLE t_dhc_billmapping DROP CONSTRAINT ck_refused");
        }
        // The failed save leaves the model changed, and neither the mapping row nor the subject
        // remark is written: both keep their seeded values.
        assertEquals("error: 保存映射配置异常。", form.getNotices().get(0));
        assertTrue(form.getModel().getDataChanged());
        assertEquals("billno", stored(TestData.SAMPLE_BILL, "billno").getString("mappingnumber"));
        String subjectId = column("mappingnumber").get(SUBJECT_ROW);
        assertEquals("Expense-billno", QueryServiceHelper.queryOne("dhc_billsubject", "remark",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(subjectId))}).getString("remark"));

        // With a name the constraint accepts, the mapping and the edited subject are saved
        // together.
        pickField(0, "Number", "number");
        form.clickItem("toolbarap", "btnsave");
        assertEquals("success: 保存映射配置成功。", form.getNotices().get(1));
        assertEquals("number", stored(TestData.SAMPLE_BILL, "billno").getString("mappingnumber"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(Long.valueOf(subjectId), "dhc_billsubject");
        assertEquals("Expense-Bill number-end", saved.getString("remark"));
        assertEquals("-end", saved.getDynamicObjectCollection(ENTRY).get(0).getString("posttext"));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void syncAddsEachBillsMissingCustomRowsOrSaysTheyAgree() {
        // Tag "1" rows are templates. The sample bill already has a tag "0" cus1, so sync must add
        // only cus2 for it.
        TestData.save("dhc_billmapping", "name", "Project", "number", "cus1", "cusattribute", "C", "tag", "1", "sequence", 20);
        TestData.save("dhc_billmapping", "name", "Region", "number", "cus2", "cusattribute", "C", "tag", "1", "sequence", 21);
        TestData.save("dhc_billmapping", "name", "Project", "number", "cus1", "cusattribute", "C", "tag", "0",
                "billnumber", TestData.SAMPLE_BILL, "bill", accessed, "sequence", 20);
        form.clickItem("toolbarap", "btnsyn");
        assertEquals("success: 自定义字段同步成功。", form.getNotices().get(0));
        DynamicObject added = BusinessDataServiceHelper.loadSingle("dhc_billmapping", "id",
                new QFilter[] {new QFilter("number", "=", "cus2"), new QFilter("tag", "=", "0")});
        // The added row is tied to the bill and typed MAPPING, and its sequence 21 is copied from
        // the template.
        assertEquals(TestData.SAMPLE_BILL, added.getString("billnumber"));
        assertEquals(accessed.getPkValue(), added.get("bill_id"));
        assertEquals(MappingTypeEnum.MAPPING.getValue(), added.getString("mappingtype"));
        assertEquals(21, added.getInt("sequence"));
        // The custom rows follow the eight standard rows, at indexes 8 and 9.
        assertEquals(List.of("cus1", "cus2"), column("number").subList(8, 10));

        // A second sync finds nothing missing and says so.
        form.clickItem("toolbarap", "btnsyn");
        assertEquals("tip: 自定义字段数据一致，无需同步。", form.getNotices().get(1));
    }

    @Test
    void theFirstSyncAddsTheCustomRowsOfEveryBill() {
        // A bill with no custom rows yet gets the template cus1 on the first sync.
        TestData.save("dhc_billmapping", "name", "Project", "number", "cus1", "cusattribute", "C", "tag", "1", "sequence", 20);
        form.clickItem("toolbarap", "btnsyn");
        assertEquals("success: 自定义字段同步成功。", form.getNotices().get(0));
        assertEquals("cus1", column("number").get(8));
    }

    @Test
    void refreshDropsEditsAndHeaderConfigurationReloads() {
        // Refresh reloads the stored rows and drops the edit.
        form.setValue("mappingname", "Edited", 0);
        form.clickItem("toolbarap", "btnrefresh");
        assertEquals("billno", column("mappingname").get(0));
        assertFalse(form.getModel().getDataChanged());

        form.clickItem("toolbarap", "btnconfig");
        assertEquals("dhc_headerconfig", form.getShownForms().get(0).getFormId());
        // A remark mapping row is saved while the header pop-up is open. Closing it with "ok"
        // reloads the grid, so the new row appears after the eight standard rows.
        TestData.mapping(accessed, "remark", MappingTypeEnum.MAPPING.getValue(), "remark", 9);
        form.closeShownForm("dhc_headerconfig", "ok");
        assertEquals("remark", column("number").get(8));
    }
}
