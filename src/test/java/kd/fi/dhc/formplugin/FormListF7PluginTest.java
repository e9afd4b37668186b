/*
 * Accessed-form picker: FormListF7Plugin on dhc_formlistf7.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Tests the accessed-form picker, which lists accessed bills that are visible and enabled and
 * whose form has a non-empty name. On confirm it returns the selected row's form number and name
 * as formId and formName and closes.
 */
class FormListF7PluginTest {

    @Test
    void listsVisibleEnabledNamedFormsAndReturnsTheFirstSelected() {
        TestData.reset();
        TestData.sampleAccessedBill();
        // Form metadata with an empty name, so A4 drops out even though it is enabled and visible.
        // A2 fails visibility and A3 fails enable, each on its own, leaving only the sample bill.
        TestData.save("bos_formmeta", "id", "demo_noname", "number", "demo_noname", "name", "");
        TestData.save("dhc_billaccessed", "number", "A2", "accessedbill", "bos_user", "enable", "1", "isvisible", "0");
        TestData.save("dhc_billaccessed", "number", "A3", "accessedbill", "bos_user", "enable", "0", "isvisible", "1");
        TestData.save("dhc_billaccessed", "number", "A4", "accessedbill", "demo_noname", "enable", "1", "isvisible", "1");
        FormView form = FormHost.openForm("dhc_formlistf7");

        assertEquals(1, form.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = form.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(TestData.SAMPLE_BILL, row.getString("formnumber"));
        assertEquals("Sample expense bill", row.getString("formname"));

        // Confirming with no selected row only tips; the form stays open and returns nothing.
        form.click("btn_confirm");
        assertEquals("tip: 请选择一条数据。", form.getNotices().get(0));
        assertFalse(form.isClosed());
        assertNull(form.getReturnData());

        form.selectEntryRows("entryentity", 0);
        form.click("btn_confirm");
        assertEquals(Map.of("formId", TestData.SAMPLE_BILL, "formName", "Sample expense bill"), form.getReturnData());
        assertTrue(form.isClosed());
    }
}
