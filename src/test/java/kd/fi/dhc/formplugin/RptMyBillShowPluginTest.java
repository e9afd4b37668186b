/*
 * The "my bills" report: the data plug-in RptMyBillShowPlugin with the form plug-in
 * MyBillListReformRptPlugin on dhc_mybillrpt, opened through the platform stand-in's host, on the
 * data of MyBillListPluginTest.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.formplugin.MyBillListPluginTest.MyBills;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * Tests the report's data plug-in against the "my bills" seed: the enriched rows, how the period
 * is split into batches, and how fast filters, filter items and scheme filters are mapped. The
 * helpers are static so MyBillListReformRptPluginTest can reuse them.
 */
class RptMyBillShowPluginTest {

    private MyBills data;
    private FormView report;

    @BeforeEach
    void openReport() {
        data = MyBillListPluginTest.seed();
        // Thirty days is enough to cover the seeded bills; both EX-1 and EX-2 fall inside it.
        report = openReport(30);
    }

    /** The report opened, its period the given days up to tomorrow. */
    static FormView openReport(int days) {
        // The period setup adds two createtime items, which are always the first two filter items.
        // The index-based edits in the tests below rely on that.
        FormView report = FormHost.openReport("dhc_mybillrpt");
        setPeriod(report.getQueryParam(), days);
        return report;
    }

    private static void setPeriod(ReportQueryParam param, int days) {
        // The period runs from start (inclusive) to end (exclusive). For example, with 30 days,
        // end is tomorrow and start is 30 days before tomorrow.
        Calendar start = Calendar.getInstance();
        start.setTime(MyBillListPluginTest.daysAgo(-1));
        Date end = start.getTime();
        start.add(Calendar.DAY_OF_MONTH, -days);
        param.getFilter().getFilterItems().add(new FilterItemInfo("createtime", start.getTime(), ">="));
        param.getFilter().getFilterItems().add(new FilterItemInfo("createtime", end, "<"));
    }

    static List<String> billNos(DynamicObjectCollection rows) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Reads billnoshow, the column the report displays, keeping the report's row order.
            billNos.add(row.getString("billnoshow"));
        }
        return billNos;
    }

    @Test
    void theReportShowsTheUsersEnrichedRowsWithCustomColumns() throws Throwable {
        DynamicObjectCollection rows = report.runReport();

        // Rows come newest first, EX-2 before EX-1.
        assertEquals(List.of("EX-2", "EX-1"), billNos(rows));
        DynamicObject unlinked = rows.get(0);
        assertEquals(data.accessed().getPkValue(), unlinked.get("billaccessed.id"));
        assertEquals("Expense bill", unlinked.getString("billaccessed.name"));
        assertEquals("Audited", unlinked.getString("billstatus"));
        assertEquals("", unlinked.getString("currentdealer"));
        // compareTo ignores scale, so 120.5 stored with another scale still matches.
        assertEquals(0, new BigDecimal("120.50").compareTo((BigDecimal) unlinked.get("cf01")));
        assertEquals("Submitted", rows.get(1).getString("billstatus"));
        // A submitted bill's current dealer reads as "node / person". The audited bill's dealer is
        // empty.
        assertEquals("Department approval / Caro", rows.get(1).getString("currentdealer"));
        assertTrue(report.getReportColumns().stream().anyMatch(column -> "cf01".equals(column.getFieldKey())));
        // The cached query count is 2, one for each row returned.
        assertEquals("2", DhcDistributeCache.get("cache_my_list_query_count"));
    }

    @Test
    void batchesAreTwentyDaysOrASixtiethAboveThreeHundredDays() {
        // With 30 days the batches are [0,20] and [20,30]. With 40 days they are [0,20] and
        // [20,40].
        assertEquals(List.of(0, 20, 20, 30), batchDays(30));
        assertEquals(List.of(0, 20, 20, 40), batchDays(40));
        // With 610 days, 122 offsets make 61 batches of 10 days each (about 610/60), running from
        // [0,10] to [600,610].
        List<Integer> days = batchDays(610);
        assertEquals(122, days.size());
        assertEquals(List.of(0, 10, 10, 20), days.subList(0, 4));
        assertEquals(List.of(600, 610), days.subList(120, 122));
    }

    /** Begin and end of each batch, in days from the period's start. */
    private static List<Integer> batchDays(int days) {
        ReportQueryParam param = new ReportQueryParam();
        setPeriod(param, days);
        // Item 0 is the inclusive createtime start that the period setup added.
        Date start = (Date) param.getFilter().getFilterItems().get(0).getValue();
        List<Integer> offsets = new ArrayList<>();
        for (Row batch : new RptMyBillShowPlugin().queryBatchBy(param)) {
            // Milliseconds are turned into days by 86400000 and rounded, so a day that is an hour
            // short or long across a clock change still counts as one day. Offsets are collected
            // as begin, end pairs.
            offsets.add(Math.round((batch.getDate("beginDate").getTime() - start.getTime()) / 86400000f));
            offsets.add(Math.round((batch.getDate("endDate").getTime() - start.getTime()) / 86400000f));
        }
        return offsets;
    }

    @Test
    void theFastFilterMatchesAnyFieldWithAnyValue() throws Throwable {
        FastFilter fastFilter = new FastFilter();
        report.getQueryParam().getFilter().setFastFilter(fastFilter);
        List<Object> fields = List.of("billno", "billtypename");
        // One fast-filter entry lists several fields and several values. Here "-2" or " " across
        // billno and billtypename matches only EX-2.
        fastFilter.getFastFilter().add(Map.of("FieldName", fields, "Value", List.of("-2", " ")));
        assertEquals(List.of("EX-2"), billNos(report.runReport()));
        // "Sample" or "-1" across the same fields matches both bills.
        fastFilter.getFastFilter().set(0, Map.of("FieldName", fields, "Value", List.of("Sample", "-1")));
        assertEquals(List.of("EX-2", "EX-1"), billNos(report.runReport()));
        // Adding an entry with only an empty value and an entry for EX-1 leaves EX-1. Separate
        // entries narrow each other, and the empty-value entry does not empty the result.
        fastFilter.getFastFilter().add(Map.of("FieldName", List.of("billsubject"), "Value", List.of("")));
        fastFilter.getFastFilter().add(Map.of("FieldName", List.of("billno"), "Value", List.of("EX-1")));
        assertEquals(List.of("EX-1"), billNos(report.runReport()));
    }

    @Test
    void filterItemsMapBillTypeCompanyAndApplicant() throws Throwable {
        List<FilterItemInfo> items = report.getQueryParam().getFilter().getFilterItems();
        // Indices 0 and 1 are the period, so this is item 2 and company is item 3.
        items.add(new FilterItemInfo("billtype1.id", data.accessed().getPkValue().toString(), "="));
        items.add(new FilterItemInfo("company", "Demo Company", "="));
        assertEquals(List.of("EX-2", "EX-1"), billNos(report.runReport()));
        // Applicant becomes item 4 and leaves only Alice's EX-1.
        items.add(new FilterItemInfo("applicant", "Alice", "="));
        assertEquals(List.of("EX-1"), billNos(report.runReport()));
        // Removes the applicant item, then points item 2 at the other bill type, which matches no
        // seeded row.
        items.remove(4);
        items.set(2, new FilterItemInfo("billtype1.id", data.other().getPkValue().toString(), "="));
        assertTrue(report.runReport().isEmpty());
    }

    @Test
    void aBillTypeNameIsComparedAsTextAndEmptyItemsAreSkipped() throws Throwable {
        List<FilterItemInfo> items = report.getQueryParam().getFilter().getFilterItems();
        // Items with a null value and a null compare type are skipped rather than matching
        // nothing.
        items.add(new FilterItemInfo("company", null, null));
        items.add(new FilterItemInfo("applicant", null, null));
        // The bill type name is compared as text against the seeded name.
        items.add(new FilterItemInfo("billtype.name", "Sample expense bill", "="));
        assertEquals(List.of("EX-2", "EX-1"), billNos(report.runReport()));
    }

    @Test
    void anotherUsersReportLeavesThisUsersSchemeSearchInForce() throws Throwable {
        report.searchFilter(new FilterContainerSearchClickArgs(schemeSearch("Nobody"), null));
        report.getQueryParam().getFilter().getQFilters().add(new QFilter("applicant", "=", "Bob"));
        // Another user opening the report does not reset this user's scheme-search state; the
        // scheme flag is kept per user id.
        FormHost.setUser(7002L);
        openReport(30);
        FormHost.setUser(TestData.USER_ID);
        // The applicant QFilter is still applied after the other user's report was opened, leaving
        // only Bob's EX-2.
        assertEquals(List.of("EX-2"), billNos(report.runReport()));
    }

    @Test
    void schemeFiltersAreMappedOnceASchemeWasSearched() throws Throwable {
        // QFilters on the report's filter are only mapped once a scheme search has set the user's
        // flag.
        report.searchFilter(new FilterContainerSearchClickArgs(schemeSearch("Nobody"), null));
        FilterInfo filter = report.getQueryParam().getFilter();
        filter.getQFilters().add(new QFilter("applicant", "=", "Bob"));
        assertEquals(List.of("EX-2"), billNos(report.runReport()));
        filter.getQFilters().set(0, new QFilter("billtype1.id", "=", data.accessed().getPkValue()));
        // An OR of two company filters is mapped too, and together with the accessed bill type it
        // matches both bills.
        filter.getQFilters().add(new QFilter("company", "=", "x").or(new QFilter("company", "=", "Demo Company")));
        assertEquals(List.of("EX-2", "EX-1"), billNos(report.runReport()));
    }

    /** A query scheme search by applicant name, with an empty bill-type name. */
    static SearchClickEvent schemeSearch(String applicant) {
        SearchClickEvent search = new SearchClickEvent();
        // The scheme search carries three things: the field list under schemefilter, a QFilter per
        // field, and a parameter filter on billtype1.name with an empty value.
        search.getFilterValues().put("schemefilter", List.of(Map.of("FieldName", List.of("applicant"))));
        search.putQFilter("applicant", new QFilter("applicant", "=", applicant));
        search.getFilterParameter().getQFilters().add(new QFilter("billtype1.name", "=", new QEmptyValue()));
        return search;
    }
}
