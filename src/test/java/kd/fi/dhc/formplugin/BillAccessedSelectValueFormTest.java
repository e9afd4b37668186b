/*
 * Combo value picker: BillAccessedSelectValueForm on dhc_selectvalue.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

class BillAccessedSelectValueFormTest {

    /**
     * Opens dhc_selectvalue as the accessed-bill form would: for the sample bill, with a field key
     * and the stored ";"-joined values.
     */
    private static FormView open(String field, String value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dhc_selectvalue");
        parameter.setCustomParam("entityNumber", TestData.SAMPLE_BILL);
        parameter.setCustomParam("field", field);
        parameter.setCustomParam("value", value);
        return FormHost.openForm(parameter, null);
    }

    @Test
    void listsTheOptionsSelectsTheStoredOnesAndReturnsTheSelection() {
        TestData.reset();
        // billstatus has four options; the stored "B;D;" preselects the rows whose value is B and
        // D.
        FormView form = open("billstatus", "B;D;");
        assertEquals(4, form.getModel().getEntryRowCount("entryentity"));
        int[] selected = form.<EntryGrid>getControl("entryentity").getSelectRows();
        assertEquals(2, selected.length);
        assertEquals("B", form.getModel().getEntryRowEntity("entryentity", selected[0]).getString("value"));
        assertEquals("D", form.getModel().getEntryRowEntity("entryentity", selected[1]).getString("value"));

        // OK returns the selected values and texts, each followed by ";", and closes the dialog.
        form.click("btnok");
        assertEquals(Map.of("value", "B;D;", "text", "Submitted;Paid;"), form.getReturnData());
        assertTrue(form.isClosed());

        // An empty stored value selects nothing and returns two empty strings.
        FormView none = open("billstatus", "");
        assertArrayEquals(new int[0], none.<EntryGrid>getControl("entryentity").getSelectRows());
        none.click("btnok");
        assertEquals(Map.of("value", "", "text", ""), none.getReturnData());
    }

    @Test
    void aDialogSelectsOnlyItsOwnStoredRows() {
        TestData.reset();
        // A first dialog with selected rows must not leak its selection into a later one. Company
        // has no options, so nothing is selected.
        open("billstatus", "B;D;");
        FormView noOptions = open("company", "");
        assertArrayEquals(new int[0], noOptions.<EntryGrid>getControl("entryentity").getSelectRows());
    }
}
