/*
 * Print one bill: MyBillPrintSelectTemplatePlugin on dhc_printselecttpl, opened from the
 * "my bills" list through the platform stand-in's host.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Opens the template dialog from the "my bills" list with the custom parameters the list passes,
 * then checks which templates are offered, the printed output and the tips.
 */
class MyBillPrintSelectTemplatePluginTest {

    private static final String FORM = "dhc_printselecttpl";

    private FormView list;
    private DynamicObject short1;
    private DynamicObject full;
    /**
     * The expense bill EX-1 that the dialog prints, passed in by its primary key.
     */
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        TestData.reset();
        short1 = TestData.save("bos_printtpl", "number", "TPL-2", "name", "Expense short", "formid", TestData.SAMPLE_BILL,
                "newtpl", true);
        full = TestData.save("bos_printtpl", "number", "TPL-1", "name", "Expense full", "formid", TestData.SAMPLE_BILL);
        TestData.save("bos_printtpl", "number", "TPL-U", "name", "User card", "formid", "bos_user");
        bill = TestData.expenseBill("EX-1", "B", new Date());
        list = FormHost.openList("dhc_mybilllist");
    }

    /**
     * The dialog reads formId, text and billId from its custom parameters. The form is shown as a
     * child of the list and found again by its form id.
     */
    private FormView open(String formId, Object billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("text", "EX-1");
        parameter.setCustomParam("billId", billId);
        list.showForm(parameter);
        return list.getChild(FORM);
    }

    @Test
    void printsTheBillWithTheChosenTemplate() throws Exception {
        FormView form = open(TestData.SAMPLE_BILL, bill.getPkValue());
        // The label shows the text parameter, here the bill number.
        assertEquals("EX-1", form.<Label>getControl("labelap").getText());
        List<String> names = form.<ComboEdit>getControl("selecttemplate").getComboItems().stream()
                .map(item -> item.getCaption().getLocaleValue()).toList();
        // Only the two templates of the sample bill form are offered; the bos_user template is
        // left out.
        assertEquals(List.of("Expense full", "Expense short"), names);
        // Before any choice, the combo holds the primary key of the full template as text.
        assertEquals(full.getPkValue().toString(), form.getModel().getValue("selecttemplate"));

        form.setValue("selecttemplate", short1.getPkValue().toString());
        // The confirm button's key is btnconfilm, exactly as spelled.
        form.click("btnconfilm");

        // On success, the notice, the refresh and the opened output all go to the parent list, not
        // to the dialog.
        assertEquals(List.of("success: 打印成功"), list.getNotices());
        assertEquals(1, list.getRefreshCount());
        assertEquals(1, list.getOpenedUrls().size());
        // The opened URL is a file URI. The printed file's first line is the chosen template's
        // name, followed by the bill's data.
        String output = Files.readString(Path.of(URI.create(list.getOpenedUrls().get(0))));
        assertTrue(output.startsWith("Expense short\n"));
        assertTrue(output.contains("EX-1"));
        assertTrue(form.isClosed());
    }

    @Test
    void tipsAndStaysOpenWithoutFormTemplateOrOutput() {
        // Without a form id the dialog gives a message and offers no templates.
        FormView noFormId = open(null, bill.getPkValue());
        assertEquals(List.of("message: 单据标识为空"), noFormId.getNotices());
        assertTrue(noFormId.<ComboEdit>getControl("selecttemplate").getComboItems().isEmpty());

        // dhc_billaccessed has no print template, so the combo is empty and confirming asks for a
        // template while the dialog stays open.
        FormView noTemplate = open("dhc_billaccessed", bill.getPkValue());
        assertTrue(noTemplate.<ComboEdit>getControl("selecttemplate").getComboItems().isEmpty());
        noTemplate.click("btnconfilm");
        assertEquals(List.of("tip: 请选择模板"), noTemplate.getNotices());
        assertFalse(noTemplate.isClosed());

        // Bill id 999 was never saved, so the preview fails and the dialog stays open.
        FormView missingBill = open(TestData.SAMPLE_BILL, 999L);
        missingBill.click("btnconfilm");
        assertEquals(List.of("tip: 打印预览失败"), missingBill.getNotices());
        assertFalse(missingBill.isClosed());

        // None of the three failures reaches the parent list: it gets no notice, no output and no
        // refresh.
        assertTrue(list.getNotices().isEmpty());
        assertTrue(list.getOpenedUrls().isEmpty());
        assertEquals(0, list.getRefreshCount());
    }
}
