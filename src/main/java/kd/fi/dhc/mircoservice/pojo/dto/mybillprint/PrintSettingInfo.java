/*
 * The print settings of one form: the form and the template it prints with by default (its first
 * template, or null when it has none).
 */
package kd.fi.dhc.mircoservice.pojo.dto.mybillprint;

/**
 * 打印设置
 */
public class PrintSettingInfo {

    private final String formId;
    private final String defaultTplId;

    public PrintSettingInfo(String formId, String defaultTplId) {
        this.formId = formId;
        this.defaultTplId = defaultTplId;
    }

    public String getFormId() {
        return formId;
    }

    public String getDefaultTplId() {
        return defaultTplId;
    }
}
