/*
 * The "my bills" report's form plug-in MyBillListReformRptPlugin on dhc_mybillrpt: the
 * bill link, image and flowchart, the bill-kind narrowing, the scheme search and the export.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.report.ReportList;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.formplugin.MyBillListPluginTest.MyBills;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * Each test starts from newly seeded "my bills" data and a report opened on a 30-day period and
 * already run once. Row 0 of that result is EX-2 and row 1 is EX-1, as the export test shows.
 */
class MyBillListReformRptPluginTest {

    private MyBills data;
    private FormView report;
    /**
     * The result of the run in the setup, kept so tests can read a row's billid. The same row
     * indices hold in the grid the tests click and select.
     */
    private DynamicObjectCollection rows;

    @BeforeEach
    void openAndRun() throws Throwable {
        data = MyBillListPluginTest.seed();
        report = RptMyBillShowPluginTest.openReport(30);
        rows = report.runReport();
    }

    @Test
    void theBillnoLinkOpensTheSourceBillOrTips() {
        ReportList grid = report.getControl("reportlistap");
        // Row 1 is EX-1, whose link opens the sample bill for editing.
        grid.clickHyperLink("billnoshow", 1);
        FormView opened = report.getChild(TestData.SAMPLE_BILL);
        assertEquals(OperationStatus.EDIT, opened.getFormShowParameter().getStatus());
        assertEquals("EX-1", opened.getModel().getValue("billno"));

        // Row 0 is EX-2: its link shows a tip and opens no form, so the shown-form count stays at
        // the one form row 1 opened.
        grid.clickHyperLink("billnoshow", 0);
        assertEquals(1, report.getShownForms().size());
        assertTrue(report.getNotices().get(0).startsWith("tip: "));
    }

    @Test
    void viewImageAndFlowchartUseTheSelectedRow() {
        // Five calls in turn: with no row selected, with row 1 selected but no image record, with
        // the record saved, then the flowchart for row 1 and for row 0. Only two calls open forms,
        // and the other three end in tips.
        report.runOperation("viewimage");
        report.selectReportRows(1);
        report.runOperation("viewimage");
        // The image record is keyed by the billid of the selected row. After this save, the third
        // viewimage call finds it and opens the viewer with that imageNo.
        TestData.save("bos_imageinfo", "billid", rows.get(1).getString("billid"), "imageno", "IMG-1");
        report.runOperation("viewimage");
        report.runOperation("viewflowchart");
        report.selectReportRows(0);
        report.runOperation("viewflowchart");

        assertEquals(3, report.getNotices().size());
        assertTrue(report.getNotices().stream().allMatch(notice -> notice.startsWith("tip: ")));
        // The viewer is the first form shown, so neither call made before the image record existed
        // opened it.
        FormShowParameter viewer = report.getShownForms().get(0);
        assertEquals("ssc_imageviewer", viewer.getFormId());
        assertEquals("IMG-1", viewer.getCustomParam("imageNo"));
        assertEquals("wf_flowchart", report.getShownForms().get(1).getFormId());
        assertEquals(2, report.getShownForms().size());
    }

    @Test
    void billKindsNarrowTheBillTypeFilterAndDropItsFilterItem() {
        List<FilterItemInfo> items = report.getQueryParam().getFilter().getFilterItems();
        // The period setup already left two createtime items, so this is the third item.
        items.add(new FilterItemInfo("billtype1.id", data.other().getPkValue().toString(), "="));
        MyBillListPluginTest.assertBillKindNarrowing(report, "billtype1", "billtype1.id", data);
        // Back to two items: the narrowing drops the added billtype1.id item from the query's own
        // filter items.
        assertEquals(2, items.size());
    }

    @Test
    void aSchemeSearchStoresTheMatchingBillIds() {
        // The flag and the id list are kept per user, under keys ending in the user id. Before any
        // scheme search the flag reads "false".
        assertEquals("false", DhcDistributeCache.get("disschema" + TestData.USER_ID));
        report.searchFilter(new FilterContainerSearchClickArgs(RptMyBillShowPluginTest.schemeSearch("Bob"), null));
        assertEquals("true", DhcDistributeCache.get("disschema" + TestData.USER_ID));
        // The cached list is a JSON set of bill ids. A search by Bob matches only row 0's bill.
        assertEquals(Set.of(rows.get(0).getLong("billid")),
                SerializationUtils.fromJsonString(DhcDistributeCache.get("dispkidlist" + TestData.USER_ID), Set.class));

        report.searchFilter(new FilterContainerSearchClickArgs(RptMyBillShowPluginTest.schemeSearch("Nobody"), null));
        // A search with no match stores an empty string rather than an empty JSON set.
        assertEquals("", DhcDistributeCache.get("dispkidlist" + TestData.USER_ID));
    }

    @Test
    void exportKeepsOnlyTheSelectedRows() {
        // With no rows selected every row is exported in report order. Once row 1 is selected,
        // only EX-1 is exported.
        assertEquals(List.of("EX-2", "EX-1"), RptMyBillShowPluginTest.billNos(report.export()));
        report.selectReportRows(1);
        assertEquals(List.of("EX-1"), RptMyBillShowPluginTest.billNos(report.export()));
    }
}
