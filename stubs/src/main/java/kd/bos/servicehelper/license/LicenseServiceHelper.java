/*
 * Stand-in of the platform's licence service. There is no licence server here: every check
 * refuses, and nothing can make it pass.
 */
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static final String REFUSAL = "No licence: the platform stand-in has no licence service and refuses every check.";

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, REFUSAL);
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(false, REFUSAL);
    }

    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_noticeform");
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("details", details);
        return parameter;
    }
}
