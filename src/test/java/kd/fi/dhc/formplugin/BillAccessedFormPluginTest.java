/*
 * Accessed-bill record: BillAccessedFormPlugin on dhc_billaccessed, with its two value
 * pickers (bos_listf7 is recorded only, dhc_selectvalue opens for real).
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Each test opens a fresh dhc_billaccessed form on reset data, so picker results and shown forms
 * start empty.
 */
class BillAccessedFormPluginTest {

    private FormView form;

    @BeforeEach
    void openForm() {
        TestData.reset();
        form = FormHost.openForm("dhc_billaccessed");
    }

    /**
     * Returns the raw model value; tests call toString on name rather than casting it.
     */
    private Object value(String key) {
        return form.getModel().getValue(key);
    }

    /**
     * The option values of the datasourcefield combo, as a set so their order is ignored. They
     * reflect the fields of the entity chosen in accessedbillnew.
     */
    private Set<String> comboKeys() {
        List<ComboItem> items = form.<ComboEdit>getControl("datasourcefield").getComboItems();
        return items.stream().map(ComboItem::getValue).collect(Collectors.toSet());
    }

    @Test
    void configuresTargetFieldAndValuesThroughBothPickers() {
        // Choosing the target fills accessedbill with the same entity, defaults name to the
        // entity's name and offers its four fields.
        form.setValue("accessedbillnew", TestData.SAMPLE_BILL);
        assertEquals(TestData.SAMPLE_BILL, ((DynamicObject) value("accessedbill")).getPkValue());
        assertEquals("Sample expense bill", value("name").toString());
        assertEquals(Set.of("applicant", "creator", "company", "billstatus"), comboKeys());

        // Picking a basedata field stores its type and display name and enables the value picker.
        form.setValue("datasourcefield", "company");
        assertEquals("BasedataProp", value("datasourcefieldtype"));
        assertEquals("Company", value("datasourcefieldname"));
        assertTrue(form.isEnabled("datasourcefieldvalue"));
        // A basedata field opens bos_listf7 over the field's referenced entity, bos_org, with
        // multi-select on.
        form.click("datasourcefieldvalue");
        ListShowParameter list = (ListShowParameter) form.getShownForms().get(0);
        assertEquals("bos_listf7", list.getFormId());
        assertEquals("bos_org", list.getBillFormId());
        assertTrue(list.isMultiSelect());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(8001L, "Demo Company", null));
        picked.add(new ListSelectedRow(8002L, "Other Company", null));
        // Each picked row's name and id is written followed by ";", so two rows give "Demo
        // Company;Other Company;" and "8001;8002;".
        form.closeShownForm("bos_listf7", picked);
        assertEquals("Demo Company;Other Company;", value("datasourcefieldvalue"));
        assertEquals("8001;8002;", value("value"));
        // Reopening splits the stored "8001;8002;" into the preselected ids "8001" and "8002".
        form.click("datasourcefieldvalue");
        assertArrayEquals(new Object[] {"8001", "8002"}, ((ListShowParameter) form.getShownForms().get(1)).getSelectedRows());

        // Switching to a combo field clears the value and text stored for the previous field.
        form.setValue("datasourcefield", "billstatus");
        assertEquals("ComboProp", value("datasourcefieldtype"));
        assertEquals("", value("value"));
        assertEquals("", value("datasourcefieldvalue"));
        // A combo field opens the real dhc_selectvalue with the field key; choosing option row 2
        // returns text "Audited;" and value "C;".
        form.click("datasourcefieldvalue");
        FormView picker = form.getChild("dhc_selectvalue");
        assertEquals("billstatus", picker.getFormShowParameter().getCustomParam("field"));
        picker.selectEntryRows("entryentity", 2);
        picker.click("btnok");
        assertEquals("Audited;", value("datasourcefieldvalue"));
        assertEquals("C;", value("value"));
    }

    @Test
    void switchingOrClearingResetsWhatDependsOnIt() {
        // A name typed before the target is chosen is kept, not overwritten by the entity name.
        form.setValue("name", "Mine");
        form.setValue("accessedbillnew", TestData.SAMPLE_BILL);
        assertEquals("Mine", value("name").toString());
        form.setValue("datasourcefield", "company");
        form.setValue("datasourcefieldvalue", "Demo Company;");
        form.setValue("value", "8001;");

        // Changing the target to bos_org resets the field, value and text, and disables the
        // picker. The combo then offers bos_org's only field, parent.
        form.setValue("accessedbillnew", "bos_org");
        assertEquals("bos_org", ((DynamicObject) value("accessedbill")).getPkValue());
        assertEquals("", value("datasourcefield"));
        assertEquals("", value("value"));
        assertEquals("", value("datasourcefieldvalue"));
        assertFalse(form.isEnabled("datasourcefieldvalue"));
        assertEquals(Set.of("parent"), comboKeys());

        form.setValue("datasourcefield", "parent");
        assertTrue(form.isEnabled("datasourcefieldvalue"));
        // Clearing the field disables the picker again and empties the stored type.
        form.setValue("datasourcefield", null);
        assertFalse(form.isEnabled("datasourcefieldvalue"));
        assertEquals("", value("datasourcefieldtype"));

        // Clearing the target empties accessedbill and leaves no combo options.
        form.setValue("accessedbillnew", null);
        assertNull(value("accessedbill"));
        assertTrue(comboKeys().isEmpty());
    }

    @Test
    void twoOpenFormsKeepTheFieldsOfTheirOwnTarget() {
        form.setValue("accessedbillnew", TestData.SAMPLE_BILL);
        // A second open form aimed at bos_org must not change the field list held by the first
        // form.
        FormHost.openForm("dhc_billaccessed").setValue("accessedbillnew", "bos_org");
        form.setValue("datasourcefield", "company");
        // The company field's BasedataProp type comes from the first form's own target, the sample
        // bill; bos_org offers only parent.
        assertEquals("BasedataProp", value("datasourcefieldtype"));
        form.click("datasourcefieldvalue");
        assertEquals("bos_org", ((ListShowParameter) form.getShownForms().get(0)).getBillFormId());
    }

    @Test
    void layoutF7OffersTheFormAndItsLayouts() {
        // Form meta rows based on the sample bill: type "0" is expected among the offered layouts,
        // type "2" is not.
        TestData.save("bos_formmeta", "id", "demo_layout", "number", "demo_layout", "name", "Layout",
                "basedatafield", TestData.SAMPLE_BILL, "modeltype", "BillFormModel", "type", "0");
        TestData.save("bos_formmeta", "id", "demo_extension", "number", "demo_extension", "name", "Extension",
                "basedatafield", TestData.SAMPLE_BILL, "modeltype", "BillFormModel", "type", "2");
        form.setValue("accessedbillnew", TestData.SAMPLE_BILL);
        // The F7 offers the chosen entity itself plus its layout demo_layout.
        Set<Object> offered = form.openF7("accessedbill").stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(Set.of(TestData.SAMPLE_BILL, "demo_layout"), offered);
    }
}
