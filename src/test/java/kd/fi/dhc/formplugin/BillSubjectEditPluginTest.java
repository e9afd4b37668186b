/*
 * The subject editor: BillSubjectEditPlugin on dhc_billsubject, opened through the
 * platform stand-in's host with the bill the mapping tree passes.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.util.DynamicObjectSerializeUtil;

/**
 * Tests the subject editor, which builds a remark from entry rows of prefix text, chosen field and
 * suffix text. It returns the subject's id, that remark and its serialized data on OK. open passes
 * the accessed bill's name and number, and pickField chooses a field through the property tree.
 * Reopening with the serialized data as cacheSubjectData rebuilds the rows and the remark.
 */
class BillSubjectEditPluginTest {

    private static final String ENTRY = "entryentity";

    @BeforeEach
    void seed() {
        TestData.reset();
        // Its number "expense" is the entryNumber open passes, and its accessedbillnew is the
        // entity the property tree receives as entityKey.
        TestData.save("dhc_billaccessed", "number", "expense", "name", "Expense bill",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "1");
    }

    private static FormView open(FormShowParameter parameter) {
        parameter.setFormId("dhc_billsubject");
        parameter.setCustomParam("entryName", "Expense bill");
        parameter.setCustomParam("entryNumber", "expense");
        return FormHost.openForm(parameter, null);
    }

    /**
     * The row is selected before the click because the tree's result lands on the selected row.
     * Closing the tree with alias and mark fills rulefieldid with the alias and mark with the
     * mark.
     */
    private static void pickField(FormView form, int row, String alias, String mark) {
        form.selectEntryRows(ENTRY, row);
        form.click("rulefieldid");
        FormShowParameter propTree = form.getShownForms().get(form.getShownForms().size() - 1);
        assertEquals(TestData.SAMPLE_BILL, propTree.getCustomParam("entityKey"));
        assertEquals("Expense bill", propTree.getCustomParam("entityName"));
        form.closeShownForm("dhc_proptree", Map.of("alias", alias, "mark", mark));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsTheSubjectFromRowsAndReturnsItOnOk() {
        FormView form = open(new FormShowParameter());
        form.getModel().createNewEntryRow(ENTRY);
        form.setValue("pretext", "Trip-", 0);
        pickField(form, 0, "Bill number", "billno");
        assertEquals("billno", form.getModel().getValue("mark", 0));
        form.getModel().createNewEntryRow(ENTRY);
        pickField(form, 1, "Org name", "company.name");
        form.setValue("posttext", "!", 1);
        // Each row contributes prefix, field and suffix followed by "_", and the last "_" is
        // dropped: "Trip-Bill number_" plus "Org name!_" gives "Trip-Bill number_Org name!".
        assertEquals("Trip-Bill number_Org name!", form.getModel().getValue("remark"));

        form.click("ok");
        Map<String, String> returned = (Map<String, String>) form.getReturnData();
        // The subject receives a non-zero id on OK, and the same id comes back as the primary key
        // of the deserialized data.
        assertNotEquals("0", returned.get("id"));
        assertEquals("Trip-Bill number_Org name!", returned.get("number"));
        DynamicObject subject = DynamicObjectSerializeUtil.deserializeAll(returned.get("subjectData"),
                form.getModel().getDataEntity().getDataEntityType());
        assertEquals(Long.valueOf(returned.get("id")), subject.getPkValue());
        assertEquals("company.name", subject.getDynamicObjectCollection(ENTRY).get(1).getString("mark"));
        assertTrue(form.isClosed());

        // The stored record gives the reopened form a real primary key, but it holds only a
        // remark, so the two rows come from cacheSubjectData.
        DynamicObject stored = TestData.save("dhc_billsubject", "remark", "stored");
        BillShowParameter reopen = new BillShowParameter();
        reopen.setPkId(stored.getPkValue());
        reopen.setCustomParam("cacheSubjectData", returned.get("subjectData"));
        FormView again = open(reopen);
        assertEquals(2, again.getModel().getEntryRowCount(ENTRY));
        // On reopening, row 0 shows the alias "Bill number" while row 1 shows "Company.name" from
        // its mark, so the rebuilt remark differs from the one returned.
        assertEquals("Bill number", again.getModel().getValue("rulefieldid", 0));
        assertEquals("Company.name", again.getModel().getValue("rulefieldid", 1));
        assertEquals("Trip-Bill number_Company.name!", again.getModel().getValue("remark"));
    }

    @Test
    void theRemarkSkipsBlanksTrimsOneTrailingSeparatorAndFollowsDeletedRows() {
        FormView form = open(new FormShowParameter());
        // Blank rows still add their "_": "Aamount_" + "_" + "_" loses only the last one, giving
        // "Aamount_"; deleting rows rebuilds the remark from those left.
        form.getModel().batchCreateNewEntryRow(ENTRY, 3);
        form.setValue("pretext", "A", 0);
        form.setValue("rulefieldid", "amount", 0);
        assertEquals("Aamount_", form.getModel().getValue("remark"));
        form.setValue("posttext", "Z", 2);
        assertEquals("Aamount__Z", form.getModel().getValue("remark"));
        form.deleteEntryRow(ENTRY, 0);
        assertEquals("_Z", form.getModel().getValue("remark"));
        form.deleteEntryRow(ENTRY, 0);
        assertEquals("Z", form.getModel().getValue("remark"));
        form.deleteEntryRow(ENTRY, 0);
        assertEquals("", form.getModel().getValue("remark"));
    }

    @Test
    void withoutTheBillParametersEveryButtonOnlyTips() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dhc_billsubject");
        FormView form = FormHost.openForm(parameter, null);
        assertEquals("tip: 未指定报账绑定单据。", form.getNotices().get(0));
        form.click("ok");
        form.click("cancel");
        assertEquals(3, form.getNotices().size());
        assertFalse(form.isClosed());
        assertEquals(null, form.getReturnData());
    }
}
