/*
 * Library calls: DetermineAppServiceHelper on views opened through the platform stand-in's
 * host (the home page, whose open the licence stand-in cancels, still has its view and controls).
 */
package kd.fi.dhc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;

/**
 * Each test opens dhc_apphome after a reset and alters its show parameter in place; the helper
 * reads it from the view.
 */
class DetermineAppServiceHelperTest {

    private FormView home;
    /**
     * The home view's own show parameter, so setting parent ids or custom params here changes what
     * the helper sees without reopening.
     */
    private FormShowParameter parameter;

    @BeforeEach
    void openHome() {
        TestData.reset();
        // The dhc app record is saved before the home form is opened.
        TestData.save("bos_devportal_bizapp", "id", "app-dhc", "number", "dhc", "devtype", "1");
        home = FormHost.openForm("dhc_apphome");
        parameter = home.getFormShowParameter();
    }

    @Test
    void isSscForATaskPageOrTheEvaluationParent() {
        // With no parent form id, the result is false.
        assertFalse(DetermineAppServiceHelper.isSSC(home));
        // ssc_task_pool and som_billevaluate as parent give true; dhc_mybilllist and a null view
        // give false.
        parameter.setParentFormId("ssc_task_pool");
        assertTrue(DetermineAppServiceHelper.isSSC(home));
        parameter.setParentFormId("som_billevaluate");
        assertTrue(DetermineAppServiceHelper.isSSC(home));
        parameter.setParentFormId("dhc_mybilllist");
        assertFalse(DetermineAppServiceHelper.isSSC(home));
        assertFalse(DetermineAppServiceHelper.isSSC(null));
    }

    @Test
    void isSceneForTheAuditFlowSceneInAnyCase() {
        assertFalse(DetermineAppServiceHelper.isSCENE(home));
        // The lowercase "auditflow" matches, while the scene "BILL" does not.
        parameter.setCustomParam("SCENE", "auditflow");
        assertTrue(DetermineAppServiceHelper.isSCENE(home));
        parameter.setCustomParam("SCENE", "BILL");
        assertFalse(DetermineAppServiceHelper.isSCENE(home));
        assertFalse(DetermineAppServiceHelper.isSCENE(null));
    }

    @Test
    void collapsesOrExpandsTheRightPaneWhereTheViewHasOne() {
        // true collapses the right side of splitcontainerap, and false expands it again.
        DetermineAppServiceHelper.isHiddenApprovalFlex(home, true);
        SplitContainer split = home.getControl("splitcontainerap");
        assertEquals(Boolean.TRUE, split.isCollapsed(SplitDirection.right));
        DetermineAppServiceHelper.isHiddenApprovalFlex(home, false);
        assertEquals(Boolean.FALSE, split.isCollapsed(SplitDirection.right));

        // A bos_user view has no such container, so the call is expected to return without
        // throwing.
        DetermineAppServiceHelper.isHiddenApprovalFlex(FormHost.openForm("bos_user"), true);
    }
}
