/*
 * Initialisation progress: the view-progress operation of BillDataInitListPlugin on the
 * dhc_billdatainit list and InitProgressFormPlugin on dhc_initprogress, through the platform
 * stand-in's host.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Tests the view-progress operation on the init list and the progress form it opens. The form
 * shows total, initialised and failed counts from the newest init record of the focused row's
 * accessed bill. Each bar tick reloads them until the record's status ends the run, and closing
 * the form refreshes the list. viewProgress adds and focuses a list row with a given init status,
 * and update rewrites a record between ticks.
 */
class InitProgressFormPluginTest {

    private DynamicObject accessed;
    private FormView list;

    @BeforeEach
    void openList() {
        TestData.reset();
        accessed = TestData.sampleAccessedBill();
        list = FormHost.openList("dhc_billdatainit");
    }

    /**
     * The operation returns no result; its effect is the child form opened on the list, or a tip.
     */
    private FormView viewProgress(String initStatus) {
        list.focusRow(TestData.billDataInit(accessed, initStatus).getPkValue());
        assertNull(list.runOperation("viewprogress"));
        return list.getChild("dhc_initprogress");
    }

    private static String label(FormView progress, String key) {
        return progress.<Label>getControl(key).getText();
    }

    /**
     * Saving the changed counts and status lets the next tick read them, the way a running init
     * job would.
     */
    private static void update(DynamicObject record, int initAmount, int saveAmount, String exeStatus) {
        record.set("initamount", initAmount);
        record.set("saveamount", saveAmount);
        record.set("exestatus", exeStatus);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    @Test
    void showsTheNewestRecordUntilTheRunSucceeds() {
        Date now = new Date();
        // This older record, from a day before, must be ignored in favour of the one created now.
        TestData.initRecord(accessed, 9, 9, 9, "B", DateUtils.addDays(now, -1));
        DynamicObject record = TestData.initRecord(accessed, 4, 1, 1, "A", now);

        FormView progress = viewProgress("B");
        assertEquals(accessed.getPkValue(), progress.getFormShowParameter().getCustomParam("billAccessedId"));
        assertEquals("4", label(progress, "totalvalue"));
        assertEquals("1", label(progress, "initamountvalue"));
        assertEquals("0", label(progress, "failamountvalue"));
        ProgressBar bar = progress.getControl("progressbarap");
        // One saved of four in total gives 25, and status A keeps the bar running.
        progress.tick("progressbarap");
        assertEquals(25, bar.getProgress());
        assertTrue(bar.isRunning());

        // Initamount 4 with saveamount 3 shows initialised 3 and failed 1 (4 − 3); status B sets
        // the bar to 100 with the completion text and stops it.
        update(record, 4, 3, "B");
        progress.tick("progressbarap");
        assertEquals(100, bar.getProgress());
        assertEquals("初始化完成", bar.getText());
        assertEquals("3", label(progress, "initamountvalue"));
        assertEquals("1", label(progress, "failamountvalue"));
        assertFalse(bar.isRunning());

        // Closing the progress form refreshes the list exactly once.
        int refreshes = list.getRefreshCount();
        list.closeShownForm("dhc_initprogress", null);
        assertEquals(refreshes + 1, list.getRefreshCount());
    }

    @Test
    void noFocusedRowOrARowNotInitialisedHasNoProgress() {
        // With no focused row the operation tips; a row whose status is A counts as not
        // initialised, tips too and opens no form.
        assertNull(list.runOperation("viewprogress"));
        assertEquals("tip: 请先选择一行数据。", list.getNotices().get(0));
        viewProgress("A");
        assertEquals("tip: 单据未初始化，无法查看进度。", list.getNotices().get(1));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void withoutARecordShowsNotAvailableAndAFailedRunStopsTheBar() {
        // With no init record yet, the labels read "#N/A", a tip asks to wait, and ticks keep the
        // bar running.
        FormView progress = viewProgress("C");
        assertEquals("#N/A", label(progress, "totalvalue"));
        assertEquals("#N/A", label(progress, "failamountvalue"));
        assertEquals("tip: 暂无数据，请稍候。", progress.getNotices().get(0));
        ProgressBar bar = progress.getControl("progressbarap");
        progress.tick("progressbarap");
        assertTrue(bar.isRunning());

        // A record that arrives with status C ends the run: the bar shows 100 with the error text,
        // failed reads 2, and the bar stops.
        TestData.initRecord(accessed, 3, 3, 1, "C", new Date());
        progress.tick("progressbarap");
        assertEquals(100, bar.getProgress());
        assertEquals("初始化出现异常。", bar.getText());
        assertEquals("2", label(progress, "failamountvalue"));
        assertFalse(bar.isRunning());
    }
}
