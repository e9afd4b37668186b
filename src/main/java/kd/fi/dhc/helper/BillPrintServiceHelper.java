/*
 * Printing for "my bills": a form's print templates (id to name, kept in the page cache under the
 * key prefix plus the form id), the template combo, the form's print settings, printing bills with
 * a template into an output whose URL is opened for the user, and telling the opener which bills
 * have no template.
 */
package kd.fi.dhc.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * 单据打印服务
 */
public class BillPrintServiceHelper {

    /**
     * Print-template entity read by queryTemplates and getTplNumById; a template belongs to a form
     * through its formid field.
     */
    private static final String PRINT_TPL = "bos_printtpl";

    /**
     * 表单可用打印模板（模板id -> 名称），缓存在页面缓存中
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getCacheTemplates(IFormView view, String keyPrefix, String formId) {
        // The prefix keeps callers' cached maps apart, so the same form under prefixes "a" and "b"
        // gets two separate keys, "a" plus formId and "b" plus formId.
        String cacheKey = keyPrefix + formId;
        String cached = view.getPageCache().get(cacheKey);
        // Once a map has been put under this key, later calls on the same page reuse it and skip
        // the query.
        if (StringUtils.isNotBlank(cached)) {
            // Read back as a LinkedHashMap so the entries keep the order of the JSON text, which
            // is the template-number order that queryTemplates built.
            return SerializationUtils.fromJsonString(cached, LinkedHashMap.class);
        }
        Map<String, String> templates = queryTemplates(formId);
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(templates));
        return templates;
    }

    private static Map<String, String> queryTemplates(String formId) {
        // Insertion order follows the query's sort on number, so the first entry is the template
        // with the lowest number; initDefaultCombo selects it and getTplSettingInfo makes it the
        // default.
        Map<String, String> templates = new LinkedHashMap<>();
        for (DynamicObject template : QueryServiceHelper.query(PRINT_TPL, "id,name",
                new QFilter[] {new QFilter("formid", "=", formId)}, "number")) {
            templates.put(template.getString("id"), template.getString("name"));
        }
        return templates;
    }

    /**
     * 设置下拉框选项并默认选中第一项
     */
    public static void initDefaultCombo(IFormView view, String comboKey, Map<String, String> templates) {
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<String, String> template : templates.entrySet()) {
            items.add(new ComboItem(new LocaleString(template.getValue()), template.getKey()));
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
        // With no templates the combo is left without items and the field's value is not set.
        if (!items.isEmpty()) {
            view.getModel().setValue(comboKey, items.get(0).getValue());
        }
    }

    /**
     * 表单打印设置：默认使用表单的第一个模板
     */
    public static PrintSettingInfo getTplSettingInfo(String formId) {
        Map<String, String> templates = queryTemplates(formId);
        // A null default means the form has no template at all, and MyBillPrintingProcess then
        // lists that form's bills as having none.
        return new PrintSettingInfo(formId, templates.isEmpty() ? null : templates.keySet().iterator().next());
    }

    public static String getTplNumById(String tplId) {
        DynamicObject template = QueryServiceHelper.queryOne(PRINT_TPL, "number", new QFilter[] {new QFilter("id", "=", tplId)});
        // Null when no template has that id.
        return template == null ? null : template.getString("number");
    }

    /**
     * 按模板打印单据，返回输出文件地址，失败时返回空
     */
    public static String getPrintPreviewURL(PrintSettingInfo setting, PrintTplInfo tpl, String formId, List<Object> billIds,
                                            IFormView view) {
        String url = BosPrintServiceHelper.printToFile(formId, tpl.getId(), billIds);
        // A null output becomes the empty string, which MyBillPrintingProcess treats as a failed
        // print and aborts on.
        return url == null ? "" : url;
    }

    /**
     * 为用户打开输出文件
     */
    public static void openForm(IFormView view, IFormView parentView, String url) {
        (parentView == null ? view : parentView).openUrl(url);
    }

    /**
     * 提示父页面无打印模板的单据
     */
    public static void showPrintResult(List<String> noTplBills, IFormView view, IFormView parentView) {
        // The bill numbers are joined into the message's %s, so ["A1", "B2"] shows as "A1, B2".
        parentView.showTipNotification(String.format(ResManager.loadKDString("下列单据打印模板不存在：%s", "BillPrintServiceHelper_0",
                "fi-dhc-formplugin"), String.join(", ", noTplBills)));
    }
}
