/*
 * The workbench home: AppHomeInvisiblePlugin on dhc_apphome, opened through the platform
 * stand-in's host. The licence stand-in refuses, so hiding the ar_invoice entries is driven behind
 * that check by calling createNewData on the plug-in as the platform would.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.hdc.cache.DhcLocalCache;

/**
 * Each test starts from one seed: an app numbered dhc and its extension dhc_ext, each with a
 * visible ar_invoice menu and a dhc_mybilllist menu, plus two accessed bills with one
 * classification each. The assertions then show which of these createNewData removes.
 */
class AppHomeInvisiblePluginTest {

    /**
     * The once-only flag: the hiding test expects "true" here after the first run, and expects a
     * later call to leave a re-added menu in place.
     */
    private static final String CACHE_KEY = "cache_invisible_ar_invoice";
    private static final String AR_INVOICE = "ar_invoice";
    private static final String HOME = "dhc_apphome";

    @BeforeEach
    void seed() {
        // The stored rows are shared by all tests, so they are wiped before each seed; without
        // this the menu lists compared below would pick up rows from earlier tests.
        TestData.reset();
        // The flag lives in the JVM across tests; any value but "true" lets the work run.
        DhcLocalCache.put(CACHE_KEY, "false");
        TestData.save("bos_devportal_bizapp", "id", "app-dhc", "number", "dhc", "name", "Workbench", "devtype", "1");
        // devtype "2" with parent app-dhc makes this the extension; the tests expect its menus to
        // change exactly like the parent's.
        TestData.save("bos_devportal_bizapp", "id", "app-ext", "number", "dhc_ext", "name", "Workbench ext",
                "devtype", "2", "parent", "app-dhc");
        // Menu ids are the app id and the form number joined by a dash, so the two apps never
        // share an id, e.g. "app-ext-ar_invoice".
        for (String app : new String[] {"app-dhc", "app-ext"}) {
            menu(app, AR_INVOICE);
            menu(app, "dhc_mybilllist");
        }
        TestData.save("bos_entityobject", "id", AR_INVOICE, "number", AR_INVOICE, "name", "Invoice");
        // The accessed bill aimed at ar_invoice; after hiding, only the sample bill returned by
        // sampleAccessedBill is expected to remain in dhc_billaccessed.
        DynamicObject invoice = TestData.save("dhc_billaccessed", "number", AR_INVOICE, "name", "Invoice",
                "accessedbillnew", AR_INVOICE, "accessedbill", AR_INVOICE, "enable", "1");
        DynamicObject expense = TestData.sampleAccessedBill();
        // K1 points at the invoice and K2 at the sample expense bill, so hiding must drop K1 and
        // keep K2.
        classification("K1", invoice);
        classification("K2", expense);
    }

    private static void menu(String app, String formNumber) {
        TestData.save("bos_devportal_appmenu", "app", app, "menuid", app + "-" + formNumber, "number", formNumber,
                "name", formNumber, "formnumber", formNumber, "visible", "1");
    }

    /**
     * Builds one row of the entryentity type, links the accessed bill and copies its
     * accessedbillnew_id into billnew, then saves the classification again because the row is
     * added after TestData.save has stored it.
     */
    private static void classification(String number, DynamicObject accessed) {
        DynamicObject kind = TestData.save("dhc_billclassification", "number", number, "name", number);
        DynamicObject row = new DynamicObject(kind.getDataEntityType().getEntryType("entryentity"));
        row.set("billaccessed", accessed);
        row.set("billnew", accessed.get("accessedbillnew_id"));
        kind.getDynamicObjectCollection("entryentity").add(row);
        SaveServiceHelper.save(new DynamicObject[] {kind});
    }

    /**
     * Returns the form number of each menu of one app, in query order; the tests compare whole
     * lists, so a menu added later is expected at the end.
     */
    private static List<String> menus(String app) {
        return QueryServiceHelper.query("bos_devportal_appmenu", "formnumber", new QFilter[] {new QFilter("app", "=", app)})
                .stream().map(m -> m.getString("formnumber")).collect(Collectors.toList());
    }

    /**
     * Reads the number of every row of an entity, with no filter.
     */
    private static List<String> numbers(String entity) {
        return QueryServiceHelper.query(entity, "number", null).stream().map(m -> m.getString("number"))
                .collect(Collectors.toList());
    }

    @Test
    void openingIsRefusedByTheLicenceWithTheNoticeForm() {
        TestData.save("ap_stdconfig", "key", "isHiddenArInvoice", "value", "true");
        FormView home = FormHost.openForm(HOME);

        PreOpenFormEventArgs preOpen = home.getPreOpen();
        // The licence check cancels the open; its message and the lic_noticeform show parameter
        // come straight from checkLicenseModules for app-dhc.
        assertTrue(preOpen.isCancel());
        assertEquals(LicenseServiceHelper.checkLicenseModules("app-dhc").getMsg(), preOpen.getCancelMessage());
        assertTrue(preOpen.getCancelFormShowParameter().contains("lic_noticeform"));
        assertTrue(preOpen.getCancelFormShowParameter().contains("没有购买“报账工作台”模块许可。"));
        // The cancelled open never reaches createNewData.
        assertEquals(List.of(AR_INVOICE, "dhc_mybilllist"), menus("app-ext"));
        assertEquals("false", DhcLocalCache.get(CACHE_KEY));
    }

    @Test
    void hidesTheInvoiceMenusAndDataOnce() {
        TestData.save("ap_stdconfig", "key", "isHiddenArInvoice", "value", "true");
        FormView home = FormHost.openForm(HOME);

        // The plug-in hook is called directly because the open was cancelled at the licence step.
        createNewData(home);
        assertEquals(List.of("dhc_mybilllist"), menus("app-dhc"));
        assertEquals(List.of("dhc_mybilllist"), menus("app-ext"));
        assertEquals(List.of(TestData.SAMPLE_BILL), numbers("dhc_billaccessed"));
        assertEquals(List.of("K2"), numbers("dhc_billclassification"));
        // The flag is now "true", which is what blocks the second run below.
        assertEquals("true", DhcLocalCache.get(CACHE_KEY));

        // A fresh ar_invoice menu is added, and a second call must leave it in place. This proves
        // the work runs only once for as long as the flag stays "true".
        menu("app-dhc", AR_INVOICE);
        createNewData(home);
        assertEquals(List.of("dhc_mybilllist", AR_INVOICE), menus("app-dhc"));
    }

    @Test
    void withoutTheSettingNothingChanges() {
        // With the setting "false", createNewData must leave menus, bills, classifications and the
        // flag exactly as seeded.
        TestData.save("ap_stdconfig", "key", "isHiddenArInvoice", "value", "false");
        createNewData(FormHost.openForm(HOME));
        assertEquals(List.of(AR_INVOICE, "dhc_mybilllist"), menus("app-dhc"));
        assertEquals(List.of(AR_INVOICE, "dhc_mybilllist"), menus("app-ext"));
        assertEquals(2, numbers("dhc_billaccessed").size());
        assertEquals(List.of("K1", "K2"), numbers("dhc_billclassification"));
        assertEquals("false", DhcLocalCache.get(CACHE_KEY));
    }

    /** Calls createNewData on the home page's plug-in, as the platform does after a passed licence check. */
    private static void createNewData(FormView home) {
        ((AppHomeInvisiblePlugin) home.getPlugins().get(0)).createNewData(new BizDataEventArgs());
    }
}
