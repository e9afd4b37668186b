/*
 * Print several bills: MyBillPrintingPlugin on dhc_printing with MyBillPrintingProcess,
 * opened from the "my bills" list through the platform stand-in's host.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.runnable.MyBillPrintingProcess;

/**
 * The dialog takes a JSON list of "my bills" ids and prints them on a pool thread. The tests drive
 * that thread by ticking the progress bar as the client's timer would. MyBillPrintingProcess is
 * also run directly under chosen task ids.
 */
class MyBillPrintingPluginTest {

    private static final String FORM = "dhc_printing";
    private static final String BAR = "progressbarap";

    private FormView list;

    /**
     * Only the sample bill form and bos_user get templates, so dhc_billaccessed rows stand for
     * bills with no template.
     */
    @BeforeEach
    void seed() {
        TestData.reset();
        TestData.save("bos_printtpl", "number", "TPL-1", "name", "Expense full", "formid", TestData.SAMPLE_BILL);
        TestData.save("bos_printtpl", "number", "TPL-U", "name", "User card", "formid", "bos_user");
        list = FormHost.openList("dhc_mybilllist");
    }

    /** A "my bills" row of a bill of the form. */
    private static Object myBill(String form, Object billId, String billNo) {
        // Saves a "my bills" row that points at the given bill form and bill id, and returns the
        // row's key. The dialog is passed these keys, not bill ids.
        return TestData.save("dhc_mybilllist", "bill", form, "billid", billId, "billno", billNo).getPkValue();
    }

    private static Object expenseMyBill(String billNo) {
        return myBill(TestData.SAMPLE_BILL, TestData.expenseBill(billNo, "B", new Date()).getPkValue(), billNo);
    }

    private FormView open(Object... myBillIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        // The ids travel as a JSON array under pkIds.
        parameter.setCustomParam("pkIds", SerializationUtils.toJsonString(List.of(myBillIds)));
        list.showForm(parameter);
        return list.getChild(FORM);
    }

    /** Ticks as the client's timer does until the dialog closes (the task runs on a pool thread). */
    private static void tickUntilClosed(FormView form) throws InterruptedException {
        // Polling stops after ten seconds, so a hung task fails the assertion below instead of
        // looping for ever.
        long end = System.currentTimeMillis() + 10_000;
        while (!form.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            form.tick(BAR);
        }
        assertTrue(form.isClosed());
        assertFalse(form.<ProgressBar>getControl(BAR).isRunning());
    }

    @Test
    void printsTheBillsFormByFormAndOpensEachOutput() throws Exception {
        FormView form = open(expenseMyBill("EX-1"), expenseMyBill("EX-2"), myBill("bos_user", TestData.USER_ID, "u01"));
        ProgressBar bar = form.getControl(BAR);
        // The bar is already running when the dialog opens.
        assertTrue(bar.isRunning());

        // The first tick starts the task and stores its id under taskid in the page cache; the
        // dialog is still open at that point.
        form.tick(BAR);
        assertNotNull(form.getPageCache().get("taskid"));
        assertFalse(form.isClosed());
        tickUntilClosed(form);

        assertEquals(100, bar.getProgress());
        assertEquals(List.of("success: 打印成功"), list.getNotices());
        assertEquals(1, list.getRefreshCount());
        List<String> outputs = new ArrayList<>();
        for (String url : list.getOpenedUrls()) {
            outputs.add(Files.readString(Path.of(URI.create(url))));
        }
        // Three bills of two forms give two outputs. Both expense bills share one file under the
        // expense template, and the bos_user bill gets its own file.
        assertEquals(2, outputs.size());
        assertTrue(outputs.get(0).startsWith("Expense full\n"));
        assertTrue(outputs.get(0).contains("EX-1") && outputs.get(0).contains("EX-2"));
        assertTrue(outputs.get(1).startsWith("User card\n"));
        // Once the dialog has closed, the task's URL list can no longer be read under its id.
        assertNull(MyBillPrintingProcess.getPDFURL(form.getPageCache().get("taskid")));
    }

    @Test
    void reportsBillsWithoutTemplateToTheParent() throws Exception {
        FormView form = open(myBill("dhc_billaccessed", 1L, "AC-1"), myBill("dhc_billaccessed", 2L, "AC-2"));
        form.tick(BAR);
        tickUntilClosed(form);

        // Bills whose form has no template are reported to the parent by bill number, joined with
        // ", ", and nothing is opened.
        assertEquals(List.of("tip: 下列单据打印模板不存在：AC-1, AC-2"), list.getNotices());
        assertTrue(list.getOpenedUrls().isEmpty());
    }

    @Test
    void aFailedPrintStopsWithTheProgressReached() throws Exception {
        Object printed = expenseMyBill("EX-1");
        Object noTemplate = myBill("dhc_billaccessed", 1L, "AC-1");
        Object missing = myBill("bos_user", 999L, "u99");

        // run() is called on the test thread, so the results can be read under the task id as soon
        // as it returns. The missing bos_user bill (id 999) makes this run fail.
        new MyBillPrintingProcess("t-failed", List.of(missing, noTemplate, printed), list, list).run();
        // The failed run stays interrupted at 66 rather than 100, and it keeps neither URLs nor a
        // no-template list.
        assertEquals(66, MyBillPrintingProcess.getProgress("t-failed"));
        assertTrue(MyBillPrintingProcess.isInterruption("t-failed"));
        assertNull(MyBillPrintingProcess.getPDFURL("t-failed"));
        assertNull(MyBillPrintingProcess.getNoTpl("t-failed"));

        // A bill without a template does not interrupt the run. It is only listed in the
        // no-template list, and the printable bill still yields one URL.
        new MyBillPrintingProcess("t-mixed", List.of(printed, noTemplate), list, list).run();
        assertEquals(100, MyBillPrintingProcess.getProgress("t-mixed"));
        assertFalse(MyBillPrintingProcess.isInterruption("t-mixed"));
        assertEquals(1, MyBillPrintingProcess.getPDFURL("t-mixed").size());
        assertEquals(List.of("AC-1"), MyBillPrintingProcess.getNoTpl("t-mixed"));

        // Through the dialog, one failing bill means nothing is opened, not even the output of
        // EX-1, yet the list is still refreshed once.
        FormView form = open(printed, missing);
        form.tick(BAR);
        tickUntilClosed(form);
        assertEquals(List.of("tip: 打印失败"), list.getNotices());
        assertEquals(1, list.getRefreshCount());
        assertTrue(list.getOpenedUrls().isEmpty());
    }

    @Test
    void cancelAsksAndOnlyYesStopsAndCloses() {
        Object bill = expenseMyBill("EX-1");
        FormView form = open(bill);
        // the task id that the first tick gives
        form.getPageCache().put("taskid", "t-cancelled");
        form.click("btncancel");
        // Cancel asks for confirmation first. The second element of the recorded confirm is its
        // callback id, CANCEL.
        assertEquals("CANCEL", form.getConfirms().get(0)[1]);

        // Answering No leaves the bar running and the dialog open.
        form.answerConfirm(MessageBoxResult.No);
        assertTrue(form.<ProgressBar>getControl(BAR).isRunning());
        assertFalse(form.isClosed());

        form.answerConfirm(MessageBoxResult.Yes);
        assertFalse(form.<ProgressBar>getControl(BAR).isRunning());
        assertTrue(form.isClosed());
        // A task started under the cancelled id afterwards prints nothing: its progress stays 0
        // and it has no URL. The cancel is therefore recorded against the task id before the run.
        new MyBillPrintingProcess("t-cancelled", List.of(bill), list, list).run();
        assertEquals(0, MyBillPrintingProcess.getProgress("t-cancelled"));
        assertNull(MyBillPrintingProcess.getPDFURL("t-cancelled"));
    }
}
