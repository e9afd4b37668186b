/*
 * Operation configuration: BillOperationEditPlugin on dhc_operation, new and opened for
 * edit; rule sets land in the stand-in's rule store bos_opbizruleset.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Tests the operation configuration form. Setting its entity fills the inner id, the joined
 * operation names and numbers, the bound enabled accessed bill and an entry of every accessed bill
 * on that entity. Saving adds an init row for each entry bill that lacks one. It writes, replaces
 * or removes the data-synchronisation rule set in bos_opbizruleset according to whether the bound
 * accessed bill is enabled. The fixture holds an enabled and a disabled accessed bill on the
 * sample bill plus a disabled one on bos_user. Tests toggle enable with setEnable and read the
 * stores with ruleSets and initRows.
 */
class BillOperationEditPluginTest {

    /**
     * The two accessed bills on the sample bill, kept so tests can compare primary keys and flip
     * the enable flag of the enabled one.
     */
    private DynamicObject enabled;
    private DynamicObject disabled;

    @BeforeEach
    void accessedBills() {
        TestData.reset();
        enabled = TestData.save("dhc_billaccessed", "number", TestData.SAMPLE_BILL, "name", "Expense",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "1");
        disabled = TestData.save("dhc_billaccessed", "number", "demo_expense_b", "name", "Expense B",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "0");
        // An accessed bill on bos_user with no name, which the picker test uses for an entity that
        // has no operations.
        TestData.save("dhc_billaccessed", "number", "bos_user", "accessedbillnew", "bos_user", "enable", "0");
    }

    /**
     * Setting entity right after opening runs the same fill that a user's choice triggers.
     */
    private static FormView newForm() {
        FormView form = FormHost.openForm("dhc_operation");
        form.setValue("entity", TestData.SAMPLE_BILL);
        return form;
    }

    /**
     * Opening by primary key puts the form on its edit path instead of the new one.
     */
    private static FormView editForm(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("dhc_operation");
        parameter.setPkId(pk);
        return FormHost.openForm(parameter, null);
    }

    private static DynamicObjectCollection ruleSets() {
        return QueryServiceHelper.query("bos_opbizruleset", "entitynumber,ruletype,operations", null);
    }

    private static DynamicObjectCollection initRows() {
        return QueryServiceHelper.query("dhc_billdatainit", "billaccessed,bill,initstatus", null);
    }

    /**
     * Passing the id saves over the existing accessed bill, so only its enable flag changes and
     * its key stays the same for the form's references.
     */
    private void setEnable(DynamicObject accessed, String enable) {
        TestData.save("dhc_billaccessed", "id", accessed.getPkValue(), "number", accessed.getString("number"),
                "accessedbillnew", TestData.SAMPLE_BILL, "enable", enable);
    }

    @Test
    void choosingTheEntityFillsTheFormAndSavingWritesRuleSetAndInitRows() {
        // The disabled accessed bill already has an init row (status D). After saving there are
        // two rows, the new one for the enabled bill with status A, so existing rows are not
        // duplicated.
        TestData.save("dhc_billdatainit", "bill", TestData.SAMPLE_BILL, "billaccessed", disabled, "initstatus", "D");
        FormView form = newForm();
        assertEquals(TestData.SAMPLE_BILL, form.getModel().getValue("innerid"));
        // The form joins with ", ", but the rule set stores the operations joined with "," (see
        // the ruleSet assertions below).
        assertEquals("Save, Submit, Unsubmit, Delete", form.getModel().getValue("operationname"));
        assertEquals("save, submit, unsubmit, delete", form.getModel().getValue("operationnumber"));
        // bindbill takes the enabled accessed bill, not the disabled one, although both point at
        // the sample bill.
        assertEquals(enabled.getPkValue(), ((DynamicObject) form.getModel().getValue("bindbill")).getPkValue());
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        // The entry lists both accessed bills of the entity, enabled first, whatever their enable
        // flag.
        assertEquals(List.of(enabled.getPkValue(), disabled.getPkValue()),
                rows.stream().map(r -> r.get("billaccessed_id")).collect(Collectors.toList()));

        assertTrue(form.runOperation("save").isSuccess());
        DynamicObject ruleSet = ruleSets().get(0);
        assertEquals(TestData.SAMPLE_BILL, ruleSet.getString("entitynumber"));
        assertEquals("dhc_datasynchronization", ruleSet.getString("ruletype"));
        assertEquals("save,submit,unsubmit,delete", ruleSet.getString("operations"));
        DynamicObjectCollection inits = initRows();
        assertEquals(2, inits.size());
        DynamicObject added = inits.get(1);
        assertEquals(enabled.getPkValue(), added.get("billaccessed"));
        assertEquals(TestData.SAMPLE_BILL, added.get("bill"));
        assertEquals("A", added.getString("initstatus"));
    }

    @Test
    void operationPickerTipsWithoutEntityOrOperationsAndTakesItsReturn() {
        FormView form = FormHost.openForm("dhc_operation");
        // Without an entity and for bos_user, which has no operations, the click only tips and
        // opens no picker.
        form.click("operationname");
        assertEquals("tip: 请先选择接入单据。", form.getNotices().get(0));
        form.setValue("entity", "bos_user");
        form.click("operationname");
        assertEquals("tip: 此单据未绑定操作。", form.getNotices().get(1));
        assertTrue(form.getShownForms().isEmpty());

        form.setValue("entity", TestData.SAMPLE_BILL);
        form.click("operationname");
        // The picker gets the entity and the current names as entityNumber and selectedOperation.
        // Its returned list of name/number maps rewrites both fields in the order returned.
        FormShowParameter picker = form.getShownForms().get(0);
        assertEquals("dhc_operationlist", picker.getFormId());
        assertEquals(TestData.SAMPLE_BILL, picker.getCustomParam("entityNumber"));
        assertEquals("save, submit, unsubmit, delete", picker.getCustomParam("selectedOperation"));
        form.closeShownForm("dhc_operationlist", List.of(Map.of("operationName", "Save", "operationNumber", "save"),
                Map.of("operationName", "Audit", "operationNumber", "audit")));
        assertEquals("Save, Audit", form.getModel().getValue("operationname"));
        assertEquals("save, audit", form.getModel().getValue("operationnumber"));
    }

    @Test
    void newSavesOnlyWhenEnabledWhileEditReplacesOrRemovesTheRuleSet() {
        // With the bound accessed bill disabled, a new save writes no rule set but still adds init
        // rows for both entry bills.
        setEnable(enabled, "0");
        FormView form = newForm();
        form.runOperation("save");
        assertTrue(ruleSets().isEmpty());
        assertEquals(2, initRows().size());
        Object pk = form.getModel().getDataEntity().getPkValue();

        setEnable(enabled, "1");
        // Reopened after enabling, the save replaces the rule set's operations; the count staying
        // at 1 shows no second set is added.
        FormView edit = editForm(pk);
        edit.setValue("operationnumber", "save, audit");
        edit.runOperation("save");
        assertEquals("save,audit", ruleSets().get(0).getString("operations"));
        assertEquals(1, ruleSets().size());

        setEnable(enabled, "0");
        // Disabling again and re-saving removes the rule set but leaves the two init rows
        // untouched.
        editForm(pk).runOperation("save");
        assertTrue(ruleSets().isEmpty());
        assertEquals(2, initRows().size());
    }

    @Test
    void f7sOfferEnabledEntitiesAndAccessedBillsNotYetInTheEntry() {
        FormView form = newForm();
        // The entity F7 offers only the sample bill; bos_user's accessed bill is disabled.
        Set<Object> entities = form.openF7("entity").stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(Set.of(TestData.SAMPLE_BILL), entities);
        // Both accessed bills are already in the entry, so the F7 is empty. Deleting row 1 offers
        // the disabled one again, so this F7 skips entry rows, not disabled bills.
        assertTrue(form.openF7("billaccessed").isEmpty());
        form.deleteEntryRow("entryentity", 1);
        List<DynamicObject> offered = form.openF7("billaccessed");
        assertEquals(1, offered.size());
        assertEquals(disabled.getPkValue(), offered.get(0).getPkValue());
    }
}
