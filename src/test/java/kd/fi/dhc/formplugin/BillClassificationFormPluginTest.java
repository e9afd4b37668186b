/*
 * Bill classification row: BillClassificationFormPlugin on dhc_billclassification.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

class BillClassificationFormPluginTest {

    @Test
    void copiesTheAccessedBillIntoTheEditedRowAndClearsIt() {
        TestData.reset();
        // A layout of the sample bill, so the accessed bill can name a layout that differs from
        // its base entity.
        TestData.save("bos_formmeta", "id", "demo_layout", "number", "demo_layout", "basedatafield", TestData.SAMPLE_BILL);
        DynamicObject accessed = TestData.save("dhc_billaccessed", "number", "A1", "accessedbillnew", TestData.SAMPLE_BILL,
                "accessedbill", "demo_layout");
        FormView form = FormHost.openForm("dhc_billclassification");
        // Two rows, so the test can check that only the edited row (index 1) changes.
        form.getModel().batchCreateNewEntryRow("entryentity", 2);

        // Picking the accessed bill copies its accessedbillnew into billnew and its accessedbill
        // into bill.
        form.setValue("billaccessed", accessed.getPkValue(), 1);
        DynamicObject row = form.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(TestData.SAMPLE_BILL, row.get("billnew_id"));
        assertEquals("demo_layout", row.get("bill_id"));
        assertNull(form.getModel().getEntryRowEntity("entryentity", 0).get("billnew_id"));

        // Clearing the accessed bill nulls both copied fields.
        form.setValue("billaccessed", null, 1);
        assertNull(row.get("billnew_id"));
        assertNull(row.get("bill_id"));
    }
}
