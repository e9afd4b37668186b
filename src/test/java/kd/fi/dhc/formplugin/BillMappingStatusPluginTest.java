/*
 * The status pick list: BillMappingStatusPlugin on dhc_billstatusmapping, opened through
 * the platform stand-in's host with the parameters of the bill and its status field.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Tests the status pick list that the mapping form opens for the bill kind "expense". It lists the
 * field's statuses except those mapped to other values. It preselects the ones already mapped to
 * this value. On OK it returns a map of each chosen key to its name plus two "true"/"false" flags
 * and closes. Each test seeds one enabled accessed bill, opens a picker with open and reads its
 * rows through keys.
 */
class BillMappingStatusPluginTest {

    private static final String ENTRY = "entryentity";

    @BeforeEach
    void seed() {
        // Resetting first leaves this accessed bill as the only one, and its number "expense" is
        // the billtype that open passes.
        TestData.reset();
        TestData.save("dhc_billaccessed", "number", "expense", "name", "Expense bill",
                "accessedbillnew", TestData.SAMPLE_BILL, "accessedbill", TestData.SAMPLE_BILL, "enable", "1");
    }

    /**
     * Keys in other are left out of the list; current marks what this value already holds. A null
     * current leaves the parameter unset, which the whole-mapped case relies on.
     */
    private static FormView open(String field, List<String> other, List<String> current) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dhc_billstatusmapping");
        parameter.setCustomParam("billtype", "expense");
        parameter.setCustomParam("paramNumber", field);
        parameter.setCustomParam("otherMappedBillStatus", other);
        if (current != null) {
            parameter.setCustomParam("currentMappedBillStatus", new ArrayList<>(current));
        }
        return FormHost.openForm(parameter, null);
    }

    /**
     * Each row reads as "name/key", for example "Saved/A", so one list assertion checks the order,
     * the names and the keys together.
     */
    private static List<String> keys(FormView form) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : form.getModel().getEntryEntity(ENTRY)) {
            keys.add(row.getString("statusname") + "/" + row.getString("statuskey"));
        }
        return keys;
    }

    @Test
    void offersTheUnmappedStatusesAndReturnsTheChosenPairs() {
        FormView form = open("billstatus", List.of("B"), List.of("C"));
        // B is mapped elsewhere and so is missing; C is already mapped here, so its row at index 1
        // starts selected.
        assertEquals(List.of("Saved/A", "Audited/C", "Paid/D"), keys(form));
        assertArrayEquals(new int[] {1}, form.<EntryGrid>getControl(ENTRY).getSelectRows());

        // The returned map holds A and C whatever order the rows were selected in. isUpdateMapped
        // is true because {A, C} differs from the current {C}. isWholeMapped stays false because D
        // is not chosen.
        form.selectEntryRows(ENTRY, 1, 0);
        form.click("btnok");
        assertEquals(Map.of("A", "Saved", "C", "Audited", "isUpdateMapped", "true", "isWholeMapped", "false"),
                form.getReturnData());
        assertTrue(form.isClosed());
    }

    @Test
    void theFlagsSayWhetherTheChoiceChangedAndCoversEveryOfferedStatus() {
        // Rows 0 and 2 are A and C, the same set as the current C, A in another order, so the
        // comparison ignores order and isUpdateMapped is "false".
        FormView same = open("billstatus", List.of(), List.of("C", "A"));
        same.selectEntryRows(ENTRY, 0, 2);
        same.click("btnok");
        assertEquals(Map.of("A", "Saved", "C", "Audited", "isUpdateMapped", "false", "isWholeMapped", "false"),
                same.getReturnData());

        // With A and B mapped elsewhere, only C and D are offered at rows 0 and 1. Choosing both
        // gives isWholeMapped "true", and with no current list isUpdateMapped is "true".
        FormView whole = open("billstatus", List.of("A", "B"), null);
        whole.selectEntryRows(ENTRY, 0, 1);
        whole.click("btnok");
        assertEquals(Map.of("C", "Audited", "D", "Paid", "isUpdateMapped", "true", "isWholeMapped", "true"),
                whole.getReturnData());

        // With nothing selected, the map holds only the two flags, both "false".
        FormView none = open("billstatus", List.of(), null);
        none.click("btnok");
        assertEquals(Map.of("isUpdateMapped", "false", "isWholeMapped", "false"), none.getReturnData());
    }

    @Test
    void twoOpenPickersCompareWithTheirOwnStatuses() {
        FormView first = open("billstatus", List.of(), List.of("A"));
        // A second picker with current C is opened after the first. The first still compares its
        // choice A with its own A and reports no change, so the current statuses are kept per
        // form.
        open("billstatus", List.of(), List.of("C"));
        first.selectEntryRows(ENTRY, 0);
        first.click("btnok");
        assertEquals("false", ((Map<?, ?>) first.getReturnData()).get("isUpdateMapped"));
    }

    @Test
    void aFieldThatIsNoBillStatusAsksToGoBackAndCloses() {
        // "company" is not a status field: the form raises a confirm, fills no rows, and closes
        // once the confirm is answered No.
        FormView form = open("company", List.of(), null);
        assertEquals("单据状态映射值错误，请返回重新配置\"单据状态\"映射值。", form.getConfirms().get(0)[0]);
        assertTrue(form.getModel().getEntryEntity(ENTRY).isEmpty());
        form.answerConfirm(MessageBoxResult.No);
        assertTrue(form.isClosed());
    }
}
