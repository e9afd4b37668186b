/*
 * Library calls: AppMenuUtil.getAppIds on apps of the platform stand-in's app metadata.
 */
package kd.fi.dhc.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.dhc.TestData;

/**
 * Apps are saved as bos_devportal_bizapp records, and getAppIds returns the ids in order, ending
 * with the app it was given.
 */
class AppMenuUtilTest {

    @Test
    void listsTheInheritPathOrParentBeforeTheApp() {
        TestData.reset();
        // A devtype 1 app, then two devtype 2 apps under it: one with an inherit path and one with
        // a parent only.
        TestData.save("bos_devportal_bizapp", "id", "app-dhc", "number", "dhc", "devtype", "1");
        TestData.save("bos_devportal_bizapp", "id", "app-path", "number", "dhc_ext1", "devtype", "2",
                "parent", "app-dhc", "inheritpath", "app-base,app-dhc");
        TestData.save("bos_devportal_bizapp", "id", "app-parent", "number", "dhc_ext2", "devtype", "2", "parent", "app-dhc");

        // With an inherit path, the path's ids split on commas come first and the app follows;
        // app-base is listed though no record for it exists.
        assertEquals(List.of("app-base", "app-dhc", "app-path"), AppMenuUtil.getAppIds("app-path"));
        // Without an inherit path, the parent's id comes before the app.
        assertEquals(List.of("app-dhc", "app-parent"), AppMenuUtil.getAppIds("app-parent"));
        // The devtype 1 app is returned alone.
        assertEquals(List.of("app-dhc"), AppMenuUtil.getAppIds("app-dhc"));
    }
}
